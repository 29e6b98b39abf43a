/*
 * Gives fragment code static-style access to this package's Fragment extensions. Each function
 * takes the fragment first and forwards to the matching extension, so any null-context handling is
 * the extension's own. getDianpuid returns the stored shop id. handlePageData passes all its
 * arguments, in order, to Fragment.setPageData.
 */
package com.example.jinhaigang.common

import android.app.Dialog
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import com.example.jinhaigang.util.RefreshLoadListener
import com.example.jinhaigang.util.ui.LoadMoreScrollView

/** The helpers of Helpers.kt for a fragment, called with the fragment first. */
object CommonUtil {
    fun showToast(fragment: Fragment, msg: String?) = fragment.showToast(msg)

    fun showLoadingDialog(fragment: Fragment): Dialog? = fragment.showLoadingDialog()

    fun getDianpuid(fragment: Fragment): String = fragment.getShopId()

    fun getShopName(fragment: Fragment): String = fragment.getShopName()

    fun getToken(fragment: Fragment): String = fragment.getToken()

    fun isLoggedIn(fragment: Fragment): Boolean = fragment.isLoggedIn()

    fun jumpTo(fragment: Fragment, cls: Class<*>, intent: Intent = Intent()) = fragment.startActivity(cls, intent)

    /**
     * The defaults match setPageData's own: the no-more tip is on, with no load-more view and no
     * listener.
     */
    fun <T> handlePageData(
        fragment: Fragment,
        page: Int,
        refresh: SwipeRefreshLayout,
        emptyView: View,
        data: List<T>?,
        targetList: MutableList<in T>,
        adapter: BaseAdapter<T>,
        noMoreTip: Boolean = true,
        loadMoreView: LoadMoreScrollView? = null,
        loadListener: RefreshLoadListener? = null
    ) = fragment.setPageData(page, refresh, emptyView, data, targetList, adapter, noMoreTip, loadMoreView, loadListener)
}
