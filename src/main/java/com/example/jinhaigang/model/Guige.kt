package com.example.jinhaigang.model

/** A spec (SKU) of a product; skumsprice is its sale price, skuimg may be empty. */
data class Guige(
    val skulistid: String,
    val skuname: String,
    val skuprice: String,
    val skumsprice: String,
    val skukucun: String,
    val skuimg: String?,
    var isSelected: Boolean = false
)
