package com.example.jinhaigang.common

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.annotation.ColorRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.example.jinhaigang.model.ShopBean
import com.example.jinhaigang.model.base.BaseResultBean
import com.example.jinhaigang.util.net.LoadingTransformer
import com.example.jinhaigang.util.net.ResultObserver
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.example.jinhaigang.util.RefreshLoadListener
import com.example.jinhaigang.util.ui.LoadMoreScrollView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The stored session (token, USER_*) and the chosen shop. */
fun Context.getPrefs(): SharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE)

fun Context.getToken(): String = getPrefs().getString("token", "") ?: ""

fun Context.isLoggedIn(): Boolean = getToken().isNotEmpty()

/** Not an extension: Context has a hidden member of this name. */
fun getUserId(context: Context): String = context.getPrefs().getString("USER_ID", "") ?: ""

fun Context.getUserPhone(): String = getPrefs().getString("USER_PHONE", "") ?: ""

fun Context.getUserName(): String = getPrefs().getString("USER_NAME", "") ?: ""

fun Context.getUserLogo(): String = getPrefs().getString("USER_LOGO", "") ?: ""

fun Context.setUserName(name: String?) = getPrefs().edit().putString("USER_NAME", name).apply()

fun Context.setUserLogo(logo: String?) = getPrefs().edit().putString("USER_LOGO", logo).apply()

fun Context.getShopId(): String = getPrefs().getString("dianpuid", "") ?: ""

fun Context.getShopName(): String = getPrefs().getString("dianpu_name", "") ?: ""

/** The shop list as it was when the user last chose a shop. */
fun Context.shopList(): List<ShopBean> =
    Gson().fromJson(getPrefs().getString("shop_list", "[]"), object : TypeToken<List<ShopBean>>() {}.type)

fun Context.showToast(msg: String?) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/** A spinner that LoadingTransformer shows while a request runs. */
fun Context.showLoadingDialog(): Dialog = Dialog(this).apply {
    setContentView(ProgressBar(context))
    setCancelable(false)
}

fun Context.startActivity(cls: Class<*>, intent: Intent = Intent()) {
    intent.setClass(this, cls)
    startActivity(intent)
}

/** Sends a request that answers with a message only, with the loading dialog; a failure is shown. */
fun BaseActivity.send(call: Observable<String>, onReply: (BaseResultBean<String>) -> Unit) {
    val dialog = showLoadingDialog()
    call.compose(LoadingTransformer.create(dialog))
        .subscribe(object : ResultObserver<BaseResultBean<String>>(this, dialog) {
            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onFailure(message: String) {
                showToast(message)
            }

            override fun onSuccess(t: BaseResultBean<String>) = onReply(t)
        })
}

fun Fragment.getToken(): String = context?.getToken() ?: ""

fun Fragment.isLoggedIn(): Boolean = context?.isLoggedIn() ?: false

fun Fragment.getUserName(): String = context?.getUserName() ?: ""

fun Fragment.getUserLogo(): String = context?.getUserLogo() ?: ""

fun Fragment.setUserName(name: String?) = context?.setUserName(name)

fun Fragment.setUserLogo(logo: String?) = context?.setUserLogo(logo)

fun Fragment.getPrefs(): SharedPreferences = requireContext().getPrefs()

fun Fragment.getShopId(): String = context?.getShopId() ?: ""

fun Fragment.getShopName(): String = context?.getShopName() ?: ""

fun Fragment.showToast(msg: String?) = context?.showToast(msg)

fun Fragment.showLoadingDialog(): Dialog? = activity?.showLoadingDialog()

fun Fragment.startActivity(cls: Class<*>, intent: Intent = Intent()) {
    intent.setClass(requireContext(), cls)
    startActivity(intent)
}

/**
 * Colours the text from start to end: each is an index, or a mark whose first place is taken (the
 * end mark included). By default the whole text.
 */
fun TextView.applyTextStyle(start: Any = 0, end: Any = text.length, @ColorRes color: Int) {
    val s = text.toString()
    val from = if (start is String) maxOf(s.indexOf(start), 0) else start as Int
    val to = if (end is String) s.indexOf(end, from).let { if (it < 0) s.length else it + end.length } else end as Int
    val span = SpannableString(text)
    span.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, color)), from, minOf(to, s.length), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = span
}

/**
 * Shows one page of a paged list: page 1 replaces the list, a later page is appended, and an empty
 * later page ends the paging (with a tip unless noMoreTip is false) until the next refresh.
 */
fun <T> Context.setPageData(
    page: Int,
    refresh: SwipeRefreshLayout,
    emptyView: View,
    data: List<T>?,
    targetList: MutableList<in T>,
    adapter: BaseAdapter<T>,
    noMoreTip: Boolean = true,
    loadMoreView: LoadMoreScrollView? = null,
    loadListener: RefreshLoadListener? = null
) {
    refresh.isRefreshing = false
    val items = data ?: emptyList()
    if (page <= 1) targetList.clear()
    targetList.addAll(items)
    @Suppress("UNCHECKED_CAST")
    adapter.setData(targetList as List<T>)
    emptyView.visibility = if (targetList.isEmpty()) View.VISIBLE else View.GONE
    val hasMore = page <= 1 || items.isNotEmpty()
    loadMoreView?.hasMore = hasMore
    loadListener?.hasMore = hasMore
    if (!hasMore && noMoreTip) showToast("没有更多了")
}

fun <T> Fragment.setPageData(
    page: Int,
    refresh: SwipeRefreshLayout,
    emptyView: View,
    data: List<T>?,
    targetList: MutableList<in T>,
    adapter: BaseAdapter<T>,
    noMoreTip: Boolean = true,
    loadMoreView: LoadMoreScrollView? = null,
    loadListener: RefreshLoadListener? = null
) {
    context?.setPageData(page, refresh, emptyView, data, targetList, adapter, noMoreTip, loadMoreView, loadListener)
}
