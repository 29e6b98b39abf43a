package com.example.jinhaigang.util

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The days, hours (0-23), minutes and seconds left from now until end, both as
 * yyyy-MM-dd HH:mm:ss. A past or unreadable end gives 0.
 */
object TimeUtil {
    fun getDays(now: String, end: String?): Long = secondsLeft(now, end) / 86400

    fun getHours(now: String, end: String?): Long = secondsLeft(now, end) % 86400 / 3600

    fun getMinutes(now: String, end: String?): Long = secondsLeft(now, end) % 3600 / 60

    fun getSeconds(now: String, end: String?): Long = secondsLeft(now, end) % 60

    private fun secondsLeft(now: String, end: String?): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        return try {
            maxOf((format.parse(end ?: "")!!.time - format.parse(now)!!.time) / 1000, 0)
        } catch (e: Exception) {
            0
        }
    }
}
