package com.example.jinhaigang.model

/** A home icon; ids 8 to 11 have their own screens. */
data class IconBean(
    val id: Int,
    val title: String?,
    val img: String?
)
