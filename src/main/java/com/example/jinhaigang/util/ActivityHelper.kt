package com.example.jinhaigang.util

import android.app.Activity

/** The login screens, closed together once the user is logged in. */
object ActivityHelper {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun finishAll() {
        activities.forEach { if (!it.isFinishing) it.finish() }
        activities.clear()
    }
}
