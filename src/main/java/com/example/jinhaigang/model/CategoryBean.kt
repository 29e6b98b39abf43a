package com.example.jinhaigang.model

/** A category with its sub-categories; merchant -1 marks the home tab's own first entry. */
data class CategoryBean(
    val id: Int,
    val cat_img: String?,
    val cat_name: String,
    val addtime: String?,
    val f_id: Int,
    val sort: Int,
    val status: Int,
    val merchant: Int,
    val son: List<SonBean>,
    var isSelected: Boolean = false
)
