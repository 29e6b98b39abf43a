// Plain stand-in for a web renderer SDK (a renderer is not rebuilt): it records the settings the
// app gives it; the app's web pages use the platform WebView.
package com.tencent.smtt.sdk

object QbSdk {
    val settings = HashMap<String, Any>()

    @JvmStatic
    fun initTbsSettings(settings: Map<String, Any>) {
        this.settings.putAll(settings)
    }
}
