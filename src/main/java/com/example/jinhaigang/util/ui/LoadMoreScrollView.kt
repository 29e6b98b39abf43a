package com.example.jinhaigang.util.ui

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

/** A scroll view that asks for more when it is scrolled to its end, while there are more. */
class LoadMoreScrollView(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {
    fun interface OnLoadMoreListener {
        fun onLoadMore()
    }

    private var listener: OnLoadMoreListener? = null
    var hasMore = true

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val content = getChildAt(0) ?: return
        val end = content.height - height
        if (hasMore && t > oldt && t >= end && oldt < end) listener?.onLoadMore()
    }
}
