package com.example.jinhaigang.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A line handed to settlement: product, quantity, spec and price, the shop, the sale flag. */
@Parcelize
data class PlaceOrderBean(
    val proid: String,
    val num: Int,
    val pro_title: String?,
    val pro_pic: String?,
    val guige_name: String?,
    val price: String,
    val guigeid: String,
    val merchant: String,
    val is_miaosha: String?
) : Parcelable
