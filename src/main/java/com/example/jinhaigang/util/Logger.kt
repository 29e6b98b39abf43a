package com.example.jinhaigang.util

import android.util.Log

/** Debug log of the replies. */
object Logger {
    fun log(msg: String) {
        Log.d("jinhaigang", msg)
    }
}
