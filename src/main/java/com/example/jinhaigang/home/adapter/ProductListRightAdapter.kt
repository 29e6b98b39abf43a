/*
 * Renders SonBean subcategory rows in which only the chosen row has its name TextView in the
 * selected state. updateSelection moves that state from the row at the inherited selectedPosition
 * to the clicked row, updating both the views and each item's isSelected, and convert redraws rows
 * from isSelected on rebind. Each click then passes the item on to onItemClick.
 */
package com.example.jinhaigang.home.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.SonBean

class ProductListRightAdapter(@LayoutRes layoutResId: Int = R.layout.item_product_list_right) :
    BaseAdapter<SonBean>(layoutResId) {


    /**
     * Set through setRecyclerView; updateSelection dereferences it with !! once a previous
     * selection exists.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * 更新选择状态
     * 先设置原先Item为不选中状态
     * 然后设置新的Item为选中状态
     */
    private fun updateSelection(viewHolder: BaseViewHolder, position: Int) {
        if (selectedPosition != -1) {//表示原来有选中过
            val itemHolder = recyclerView!!.findViewHolderForLayoutPosition(selectedPosition)
            if (itemHolder != null) {
                with(itemHolder.itemView) {
                    findViewById<TextView>(R.id.tv_item_product_list_right_name).isSelected = false
                }
            } else {//在屏幕范围外，Item还没初始化，data数据还没更新
                // The rebind is deferred: convert runs later, after isSelected is cleared on the
                // next line, so the off-screen row comes back unselected.
                notifyItemChanged(selectedPosition)
            }
            data[selectedPosition].isSelected = false//把原来选中的项项设置未未选中状态
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_right_name).isSelected = true
            }
        } else {//表示第一次点击
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_right_name).isSelected = true
            }
        }
    }


    /**
     * 操作RecyclerView
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }


    override fun convert(viewHolder: BaseViewHolder, item: SonBean) {
        with(viewHolder.itemView) {
            // isSelected is assigned on every bind, true or false, so a reused view never keeps a
            // previous item's selection.
            findViewById<TextView>(R.id.tv_item_product_list_right_name).isSelected = item.isSelected
            findViewById<TextView>(R.id.tv_item_product_list_right_name).text = item.cat_name
            setOnClickListener {
                updateSelection(viewHolder, viewHolder.adapterPosition)
                onItemClick(item)
            }


        }
    }


}
