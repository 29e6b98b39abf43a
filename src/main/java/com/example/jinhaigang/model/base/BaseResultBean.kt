package com.example.jinhaigang.model.base

/** Every reply of the backend: code 200 on success, msg, and the data of the call. */
data class BaseResultBean<T>(
    val code: Int,
    val msg: String,
    val data: T
)
