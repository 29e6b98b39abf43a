package com.example.jinhaigang.model

/** A row that can be ticked. */
interface SelectModel {
    var isSelected: Boolean
}
