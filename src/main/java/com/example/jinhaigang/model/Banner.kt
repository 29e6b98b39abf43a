/*
 * Immutable banner record in which only banner_type and id are non-null integers.
 */
package com.example.jinhaigang.model

data class Banner(
    val addtime: String?,
    val banner_type: Int,
    val id: Int,
    val link: String?,
    val thumbnail: String?,
    val title: String?,
    val merchant:String?
)
