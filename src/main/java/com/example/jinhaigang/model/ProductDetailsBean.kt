package com.example.jinhaigang.model

/** A product with its review count and the user's cart count. */
data class ProductDetailsBean(
    val prodata: ProdataBean,
    val pl_num: Int,
    val car_num: Int
)
