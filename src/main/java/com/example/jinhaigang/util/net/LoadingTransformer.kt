package com.example.jinhaigang.util.net

import android.app.Dialog
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Runs a request off the main thread and delivers on it, with the dialog shown meanwhile. */
object LoadingTransformer {
    fun <T> create(dialog: Dialog?): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io())
            .doOnSubscribe { dialog?.show() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { if (dialog?.isShowing == true) dialog.dismiss() }
    }
}
