package com.example.jinhaigang.model

/** An order; status 1 to pay, 8 to ship, 2 to receive, 3 done, 6 after-sale. */
data class OrderBean(
    val order_id: String,
    val status: Int,
    val total: String,
    val goods: String,
    val addtime: String
)
