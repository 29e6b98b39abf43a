package com.example.jinhaigang.common

/** The session token of this process, loaded at start and replaced at login. */
object TokenHolder {
    private var token = ""

    fun setToken(value: String?) {
        token = value ?: ""
    }
}
