package com.example.jinhaigang.util.net

import android.app.Dialog
import android.content.Context
import com.google.gson.Gson
import io.reactivex.Observer
import java.lang.reflect.ParameterizedType

/**
 * Reads a reply's body as T, the type argument the subclass gives, and hands it to onSuccess; a
 * failed request or an unreadable body goes to onFailure. The subclass keeps its subscription.
 */
abstract class ResultObserver<T>(context: Context?, private val dialog: Dialog?) : Observer<String> {

    abstract fun onSuccess(t: T)

    abstract fun onFailure(message: String)

    override fun onNext(body: String) {
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        val result: T = try {
            Gson().fromJson(body, type)
        } catch (e: Exception) {
            onFailure("数据解析失败")
            return
        }
        onSuccess(result)
    }

    override fun onError(e: Throwable) {
        if (dialog?.isShowing == true) dialog.dismiss()
        onFailure("网络连接失败：" + e.message)
    }

    override fun onComplete() {}
}
