package com.example.jinhaigang.model

/**
 * A product of a list. id is sent on as text (details, cart, orders). shengyu is what is left of
 * pro_kucun in a sale; zhekou is set only for discounted products.
 */
data class ProductBean(
    val id: String,
    val pro_title: String,
    val pro_pic: String,
    val pro_price: String,
    val pro_oldprice: String,
    val pro_kucun: Int,
    val shengyu: Int,
    val zhekou: String?,
    val guige: List<Guige>
)
