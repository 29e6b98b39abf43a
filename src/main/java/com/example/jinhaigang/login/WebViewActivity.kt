/*
 * Sets the layout in onCreate, which initView needs because it looks up that layout's views.
 * initView then wires the back arrow to finish and loads the page.
 */
package com.example.jinhaigang.login

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseActivity

/** A web page: the "title" extra in the header, the "url" extra below it. */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
    }

    override fun initView() {
        findViewById<ImageView>(R.id.img_head_left).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_head_title).text = intent.getStringExtra("title")
        val web = findViewById<WebView>(R.id.web_view)
        // A plain WebViewClient makes followed links load inside this view instead of handing them
        // to another app.
        web.webViewClient = WebViewClient()
        web.settings.javaScriptEnabled = true
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
