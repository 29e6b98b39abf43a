/*
 * Immutable coupon record that mixes nullable string fields with non-null integer fields such as
 * coupon_id, coupon_status and merchant.
 */
package com.example.jinhaigang.model

data class Coupon(
    val coupon_addtime: String?,
    val coupon_ftime: Int,
    val coupon_id: Int,
    val coupon_ltime: Int,
    val coupon_money: String?,
    val coupon_num: Int,
    val coupon_price: String?,
    val coupon_status: Int,
    val coupon_synum: Int,
    val coupon_time: String?,
    val coupon_title: String?,
    val coupon_yx_time: Int,
    val merchant: Int
)
