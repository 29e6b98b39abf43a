package com.example.jinhaigang.model

/** A sort option: no is the corder value sent with the product request. */
data class SortBean(
    var name: String = "",
    var no: String = "",
    var isSelected: Boolean = false
)
