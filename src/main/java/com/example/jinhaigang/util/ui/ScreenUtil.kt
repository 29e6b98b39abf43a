/*
 * Reads the screen width in pixels from the context's display metrics.
 */
package com.example.jinhaigang.util.ui

import android.content.Context

object ScreenUtil {
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
