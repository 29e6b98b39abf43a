package com.example.jinhaigang.model

/** The me tab: the user (null when logged out), counts, and a page of recommended products. */
data class PersonalBean(
    val vip: VipBean?,
    val message: Int,
    val collect_num: Int,
    val team: Int,
    val order: OrderCountBean,
    val coupon: Int,
    val kefu_tel: String?,
    val products: List<ProductBean>
)

data class VipBean(
    val vip_userlogo: String,
    val gsname: String,
    val vip_level: Int,
    val vip_money: String
)

/** Orders to pay, to ship and to receive. */
data class OrderCountBean(
    val dfk: Int,
    val dfh: Int,
    val dsh: Int
)
