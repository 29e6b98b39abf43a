/*
 * Cart item record in which num and isSelected are vars, so both can change on the same instance.
 */
package com.example.jinhaigang.model

/**
 * isSelected defaults to true, and because it is a constructor property, toggling it changes
 * equals and hashCode.
 */
data class CarBean(
    val addtime: Int,
    val car_id: Int,
    val guige_name: String?,
    val guigeid: Int,
    val merchant: Int,
    val merchant_title: String?,
    var num: Int,
    val price: String?,
    val pro_pic: String?,
    val pro_title: String?,
    val proid: Int,
    val userid: Int,
    val xuanzhong: Int,
    val is_miaosha: String?,
    override var isSelected: Boolean = true
) : SelectModel
