package com.example.jinhaigang.model

/** A delivery address; iszhu 1 marks the default one. */
data class AddresBean(
    val id: Int,
    val name: String,
    val tel: String,
    val city: String,
    val cityxx: String,
    val iszhu: Int
)
