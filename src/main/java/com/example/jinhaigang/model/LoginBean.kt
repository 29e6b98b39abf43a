package com.example.jinhaigang.model

/** The session a login gives; ispwd 0 means the user has no password yet. */
data class LoginBean(
    val token: String,
    val vip_id: String,
    val vip_tel: String,
    val vip_username: String,
    val vip_userlogo: String,
    val ispwd: Int
)
