package com.example.jinhaigang.model

/** A product's details; is_collect is "1" when the user collected it. */
data class ProdataBean(
    val id: String,
    val pro_title: String,
    val pro_pic: String,
    val pro_price: String,
    val pro_oldprice: String,
    val pro_kucun: Int,
    val pro_sales_: Int,
    val pro_banner: List<String>?,
    val is_collect: String,
    val guige: List<Guige>
)
