/*
 * An Application subclass built on the multidex base that stores the application context in
 * appContext during onCreate. Its init block also builds a five-thread scheduled executor with
 * daemon threads named from a numbered pattern.
 */
package com.example.jinhaigang

import android.content.Context
import android.support.multidex.MultiDexApplication
import org.apache.commons.lang3.concurrent.BasicThreadFactory
import java.util.concurrent.ScheduledThreadPoolExecutor

class MyApplication : MultiDexApplication() {
    companion object {
        /**
         * Null until onCreate runs; only this class can set it.
         */
        var appContext: Context? = null
            private set
    }

    init {
        val scheduledThreadPool = BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d")
                .daemon(true).build()
        val mScheduledExecutorService = ScheduledThreadPoolExecutor(5, scheduledThreadPool)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
