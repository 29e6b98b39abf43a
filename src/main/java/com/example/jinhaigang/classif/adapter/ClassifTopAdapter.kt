/*
 * Shows CategoryBean names as a single-select row that styles only two views: the name's selected
 * state and a marker view. convert paints each row from its item's isSelected flag. A click runs
 * updateSelection to move both the flag in data and the on-screen highlight, then hands the item
 * to onItemClick. A selectedPosition of -1 means nothing has been chosen yet.
 */
package com.example.jinhaigang.classif.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.CategoryBean
import kotlinx.android.synthetic.main.item_classif_top.view.*

class ClassifTopAdapter(@LayoutRes layoutId: Int = R.layout.item_classif_top) : BaseAdapter<CategoryBean>(layoutId) {

    // Needs setRecyclerView before any click that follows an earlier selection, because
    // updateSelection reads it with !!.
    private var recyclerView: RecyclerView? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    // Moves the selection highlight from the previously selected item to the clicked one
    private fun updateSelection(holder: BaseViewHolder, position: Int) {
        // The first click only marks the new row; later clicks must also unmark the old one.
        if (selectedPosition != -1) {

            val previousHolder =
                recyclerView!!.findViewHolderForLayoutPosition(selectedPosition)
            if (previousHolder != null) {

                previousHolder.itemView.tv_item_classif_top_name.isSelected = false

                previousHolder.itemView.view_item_classif_top.visibility = View.GONE

            } else {
                // No laid-out holder exists for the previous row, so it is redrawn on its next
                // bind, by which time its flag below is already false.
                notifyItemChanged(selectedPosition)
            }

            data[selectedPosition].isSelected = false
            selectedPosition = position
            data[selectedPosition].isSelected = true

            holder.itemView.tv_item_classif_top_name.isSelected = true
            holder.itemView.view_item_classif_top.visibility = View.VISIBLE


        } else {
            selectedPosition = position
            data[selectedPosition].isSelected = true
            holder.itemView.tv_item_classif_top_name.isSelected = true
            holder.itemView.view_item_classif_top.visibility = View.VISIBLE

        }
    }

    override fun convert(holder: BaseViewHolder, item: CategoryBean) {
        holder.itemView.tv_item_classif_top_name.text = item.cat_name
        // Both the name state and the marker are set from the flag, because a recycled row may
        // still show another item's highlight.
        holder.itemView.tv_item_classif_top_name.isSelected = item.isSelected
        if (item.isSelected) {
            holder.itemView.view_item_classif_top.visibility = View.VISIBLE
        } else {
            holder.itemView.view_item_classif_top.visibility = View.GONE
        }
        holder.itemView.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                updateSelection(
                    holder,
                    holder.adapterPosition
                )
                onItemClick(item)
            }
        })
    }

}
