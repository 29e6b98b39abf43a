package com.example.jinhaigang.model

/** A change of the user's balance (money is signed). */
data class RecordBean(
    val title: String,
    val money: String,
    val addtime: String
)
