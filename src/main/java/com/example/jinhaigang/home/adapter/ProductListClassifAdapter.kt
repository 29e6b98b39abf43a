/*
 * Renders CategoryBean rows as a single-choice list in which the selected category shows bold text
 * and a top marker view. Selection is kept in two places that updateSelection keeps in step: the
 * inherited selectedPosition index and each item's isSelected flag, which convert reads to draw
 * rows on rebind. A click updates on-screen views directly, reaching the old row through the
 * RecyclerView passed to setRecyclerView, and then calls onItemClick with the clicked item.
 */
package com.example.jinhaigang.home.adapter

import android.graphics.Typeface
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.CategoryBean

class ProductListClassifAdapter(@LayoutRes layoutResId: Int = R.layout.item_product_list_classif) :
    BaseAdapter<CategoryBean>(layoutResId) {


    /**
     * Must be set through setRecyclerView before a click that follows an earlier selection, since
     * updateSelection dereferences it with !!.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * 更新选择状态
     * 先设置原先Item为不选中状态
     * 然后设置新的Item为选中状态
     */
    private fun updateSelection(viewHolder: BaseViewHolder, position: Int) {
        if (selectedPosition != -1) {//表示原来有选中过
            // Looks up the old row's holder by layout position; the result is null when that row
            // is off screen or not laid out.
            val itemHolder = recyclerView!!.findViewHolderForLayoutPosition(selectedPosition)
            if (itemHolder != null) {
                with(itemHolder.itemView) {
                    findViewById<TextView>(R.id.tv_item_product_list_classif_name).typeface =
                        Typeface.defaultFromStyle(Typeface.NORMAL)
                    findViewById<View>(R.id.view_item_product_list_classif_top).visibility = View.GONE
                }
            } else {//在屏幕范围外，Item还没初始化，data数据还没更新
                // The rebind runs on a later layout pass, after isSelected is cleared below, so
                // convert then draws the row unselected.
                notifyItemChanged(selectedPosition)
            }
            // Example: with selectedPosition 2 and a click on row 5, data[2] is cleared,
            // selectedPosition becomes 5 and data[5] is set; clicking row 5 again clears it and
            // sets it again, so it stays selected.
            data[selectedPosition].isSelected = false//把原来选中的项项设置未未选中状态
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_classif_name).typeface =
                    Typeface.defaultFromStyle(Typeface.BOLD)
                findViewById<View>(R.id.view_item_product_list_classif_top).visibility = View.VISIBLE
            }
        } else {//表示第一次点击
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_classif_name).typeface =
                    Typeface.defaultFromStyle(Typeface.BOLD)
                findViewById<View>(R.id.view_item_product_list_classif_top).visibility = View.VISIBLE
            }
        }
    }


    /**
     * 操作RecyclerView
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }


    override fun convert(viewHolder: BaseViewHolder, item: CategoryBean) {
        with(viewHolder.itemView) {
            findViewById<TextView>(R.id.tv_item_product_list_classif_name).text = item.cat_name
            if (item.isSelected) {
                findViewById<TextView>(R.id.tv_item_product_list_classif_name).typeface =
                    Typeface.defaultFromStyle(Typeface.BOLD)
                findViewById<View>(R.id.view_item_product_list_classif_top).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.view_item_product_list_classif_top).visibility = View.GONE
                findViewById<TextView>(R.id.tv_item_product_list_classif_name).typeface =
                    Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            setOnClickListener {
                updateSelection(viewHolder, viewHolder.adapterPosition)
                onItemClick(item)
            }


        }
    }


}
