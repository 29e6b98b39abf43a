package com.example.jinhaigang.util

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView

/**
 * Paging of a list: pulling down loads page 1, scrolling to the end loads the next page while
 * there are more.
 */
abstract class RefreshLoadListener(refresh: SwipeRefreshLayout, list: RecyclerView) {
    private var currentPage = 1
    var hasMore = true

    init {
        refresh.setOnRefreshListener {
            currentPage = 1
            onLoad(1)
        }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && hasMore && !recyclerView.canScrollVertically(1)) {
                    currentPage++
                    onLoad(currentPage)
                }
            }
        })
    }

    fun setCurrentPage(page: Int) {
        currentPage = page
    }

    abstract fun onLoad(page: Int)
}
