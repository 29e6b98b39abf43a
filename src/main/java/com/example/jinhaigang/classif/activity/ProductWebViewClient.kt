package com.example.jinhaigang.classif.activity

import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the links of a product's web pages (description, service sheet) inside their web view. */
internal class ProductWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
