// Stand-in for the flexbox layout manager (not served by the registries reached here): lays the
// items out left to right in rows that wrap at the list's width.
package com.google.android.flexbox

import android.content.Context
import android.support.v7.widget.RecyclerView

class FlexboxLayoutManager(context: Context) : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        var left = paddingLeft
        var top = paddingTop
        var rowHeight = 0
        val right = width - paddingRight
        for (i in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(i)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            if (left + w > right && left > paddingLeft) {
                left = paddingLeft
                top += rowHeight
                rowHeight = 0
            }
            layoutDecorated(view, left, top, left + w, top + h)
            left += w
            rowHeight = maxOf(rowHeight, h)
        }
    }
}
