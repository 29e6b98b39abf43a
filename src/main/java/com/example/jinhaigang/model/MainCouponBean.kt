package com.example.jinhaigang.model

/** The shop's coupons; coupon may be null. */
data class MainCouponBean(val coupon: List<Coupon>?)
