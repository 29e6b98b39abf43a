/*
 * Groups banner, category and icon lists, two product lists, and merchant and mstime values; every
 * field is nullable, so each needs a null check.
 */
package com.example.jinhaigang.model

data class HomeBean(
    val banner: List<Banner>?,
    val category: List<CategoryBean>?,
    val merchant_title: String?,
    val merchant_id: String?,
    val product: List<ProductBean>?,
    val icon: List<IconBean>?,
    val mstime: Mstime?,
    val kefu: String?,
    val products: List<ProductBean>?,
    val tehui_img: String?
)
