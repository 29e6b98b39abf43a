package com.example.jinhaigang.model

/** A member of the user's team. */
data class TeamBean(
    val name: String,
    val phone: String,
    val addtime: String
)
