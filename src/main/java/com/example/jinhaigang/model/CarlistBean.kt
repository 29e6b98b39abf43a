package com.example.jinhaigang.model

/** The user's cart lines with a page of recommended products. */
data class CarlistBean(
    val carlist: List<CarBean>,
    val product: List<ProductBean>
)
