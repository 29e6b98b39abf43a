/*
 * Shows a loading dialog and sends GET vip/info with the token. LoadingTransformer runs the
 * request on the io thread and shows and hides the dialog, and ResultObserver parses the body as
 * BaseResultBean<VipBean>. Any failure or non-200 code ends in a toast, and onVip runs only on
 * code 200.
 */
package com.example.jinhaigang.personal.activity

import com.example.jinhaigang.common.BaseActivity
import com.example.jinhaigang.common.getToken
import com.example.jinhaigang.common.showLoadingDialog
import com.example.jinhaigang.common.showToast
import com.example.jinhaigang.model.VipBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.net.ApiClient
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import io.reactivex.disposables.Disposable

/** Loads the logged-in user (logo, company, level, balance) for the screens of the me tab. */
fun BaseActivity.loadVip(onVip: (VipBean) -> Unit) {
    val dialog = showLoadingDialog()
    ApiClient.getInstance().get("vip", "info", mapOf("token" to getToken()))
        .compose(LoadingTransformer.create(dialog))
        .subscribe(object : ResultObserver<BaseResultBean<VipBean>>(this, dialog) {
            override fun onSubscribe(d: Disposable) {
                // The subscription is kept in the activity's disposables rather than dropped.
                disposables.add(d)
            }

            override fun onFailure(message: String) {
                showToast(message)
            }

            override fun onSuccess(t: BaseResultBean<VipBean>) {
                if (t.code == 200) onVip(t.data) else showToast(t.msg)
            }
        })
}
