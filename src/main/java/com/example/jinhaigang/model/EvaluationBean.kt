package com.example.jinhaigang.model

/** A review of a product. */
data class EvaluationBean(
    val username: String,
    val content: String,
    val addtime: String
)
