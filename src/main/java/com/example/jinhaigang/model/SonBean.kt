package com.example.jinhaigang.model

/** A sub-category; f_id is its category. */
data class SonBean(
    val id: Int,
    val cat_name: String,
    val f_id: Int,
    var isSelected: Boolean = false
)
