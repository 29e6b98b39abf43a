package com.example.jinhaigang.model

/** A shop of the chain; userId is the shop's id. */
data class ShopBean(
    val userId: String,
    val title: String,
    val address: String?
)
