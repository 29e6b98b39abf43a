/*
 * One shared instance keeps one OkHttpClient and the base URL set by init, which must run first.
 * get and both post forms build a Request and pass it to call, which runs it only when subscribed.
 */
package com.example.jinhaigang.util.net

import android.content.Context
import com.example.jinhaigang.R
import io.reactivex.Observable
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Requests to the backend at the base_url setting: base_url + module, or base_url + module/action.
 * Each call gives the reply's body; it runs when subscribed.
 */
class ApiClient private constructor() {
    private val client = OkHttpClient()
    private var baseUrl = ""

    fun init(context: Context) {
        baseUrl = context.getString(R.string.base_url)
    }

    fun get(module: String, action: String, params: Map<String, Any?> = emptyMap()): Observable<String> {
        val url = HttpUrl.get(baseUrl + module + "/" + action).newBuilder()
        // Null values are sent as empty parameters; e.g. get("order", "list", mapOf("type" to
        // null)) requests base_url + order/list?type=.
        params.forEach { (key, value) -> url.addQueryParameter(key, value?.toString() ?: "") }
        return call(Request.Builder().url(url.build()).build())
    }

    fun post(module: String, params: Map<String, Any?>): Observable<String> = postForm(baseUrl + module, params)

    fun post(module: String, action: String, params: Map<String, Any?>): Observable<String> =
        postForm("$baseUrl$module/$action", params)

    private fun postForm(url: String, params: Map<String, Any?>): Observable<String> {
        val body = FormBody.Builder()
        params.forEach { (key, value) -> body.add(key, value?.toString() ?: "") }
        return call(Request.Builder().url(url).post(body.build()).build())
    }

    /**
     * fromCallable runs execute on the subscribing thread, so subscribers must move it off the
     * main thread, as LoadingTransformer does.
     */
    private fun call(request: Request): Observable<String> = Observable.fromCallable {
        // use closes the response after the body is read or after the status check throws; any
        // non-2xx status becomes an IOException for onError.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code())
            response.body()!!.string()
        }
    }

    companion object {
        private val instance = ApiClient()

        fun getInstance(): ApiClient = instance
    }
}
