/*
 * Renders SortBean sort options as a single-choice list: the chosen option's TextView is put in
 * the selected state and its ImageView is shown, while the others are deselected with the image
 * gone. updateSelection keeps the inherited selectedPosition and each item's isSelected in step
 * and updates visible rows directly, falling back to notifyItemChanged when the old row is not on
 * screen. convert rebuilds a row from isSelected alone, so a rebind never loses the choice. A
 * click first updates the selection, then passes the item to onItemClick.
 */
package com.example.jinhaigang.home.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.SortBean

class ProductListPaiXuAdapter(@LayoutRes layoutResId: Int = R.layout.item_product_list_paixu) :
    BaseAdapter<SortBean>(layoutResId) {

    /**
     * Needed once a selection exists: updateSelection reaches it through !! to find the previously
     * selected row, so setRecyclerView has to run before clicks.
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
            // A null holder means the old row is not laid out, so its views cannot be reset here.
            if (itemHolder != null) {
                with(itemHolder.itemView) {
                    findViewById<TextView>(R.id.tv_item_product_list_pauxu).isSelected = false
                    findViewById<ImageView>(R.id.img_item_product_list_pauxu).visibility = View.GONE
                }
            } else {//在屏幕范围外，Item还没初始化，data数据还没更新
                notifyItemChanged(selectedPosition)
            }
            data[selectedPosition].isSelected = false//把原来选中的项项设置未未选中状态
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_pauxu).isSelected = true
                findViewById<ImageView>(R.id.img_item_product_list_pauxu).visibility = View.VISIBLE
            }
        } else {//表示第一次点击
            // With selectedPosition at -1 there is no old row to clear, so only the clicked row is
            // marked.
            selectedPosition = position//设置最新的一项选中位置
            data[selectedPosition].isSelected = true//记录位置设置为项中
            with(viewHolder.itemView) {
                findViewById<TextView>(R.id.tv_item_product_list_pauxu).isSelected = true
                findViewById<ImageView>(R.id.img_item_product_list_pauxu).visibility = View.VISIBLE
            }
        }
    }


    /**
     * 操作RecyclerView
     */
    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }


    override fun convert(viewHolder: BaseViewHolder, item: SortBean) {
        with(viewHolder.itemView) {
            findViewById<TextView>(R.id.tv_item_product_list_pauxu).text = item.name
            // convert restores the image and the text's selected state from isSelected.
            findViewById<TextView>(R.id.tv_item_product_list_pauxu).isSelected = item.isSelected
            if (item.isSelected) {
                findViewById<ImageView>(R.id.img_item_product_list_pauxu).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.img_item_product_list_pauxu).visibility = View.GONE
            }

            setOnClickListener {
                updateSelection(viewHolder, viewHolder.adapterPosition)
                onItemClick(item)
            }


        }
    }


}
