/*
 * One message of the user, shown as a row by MessageActivity.
 */
package com.example.jinhaigang.model

data class MessageBean(
    val title: String,
    val content: String,
    val addtime: String
)
