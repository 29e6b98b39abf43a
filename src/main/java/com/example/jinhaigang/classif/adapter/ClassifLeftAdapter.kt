/*
 * Shows SonBean names in a single-select column. The chosen row gets its name view selected, a
 * marker view shown and a white background, and every other row gets a gray one. convert draws
 * this state from each item's isSelected flag. A click runs updateSelection, which changes the
 * flags in data and the visible views together, then passes the item to onItemClick.
 * selectedPosition, inherited from BaseAdapter, holds the chosen index, with -1 meaning none.
 */
package com.example.jinhaigang.classif.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.SonBean
import kotlinx.android.synthetic.main.item_classif_left.view.*

class ClassifLeftAdapter(@LayoutRes layoutId: Int = R.layout.item_classif_left) : BaseAdapter<SonBean>(layoutId) {

    // Must be set through setRecyclerView before any click that follows an earlier selection,
    // since updateSelection dereferences it with !!.
    private var recyclerView: RecyclerView? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    // Moves the selection highlight from the previously selected item to the clicked one
    private fun updateSelection(holder: BaseViewHolder, position: Int) {
        if (selectedPosition != -1) {

            // The old row is restyled directly if a holder is laid out at that position. If not,
            // notifyItemChanged makes it rebind later from its flag, which is cleared just below,
            // before that rebind runs.
            val previousHolder =
                recyclerView!!.findViewHolderForLayoutPosition(selectedPosition)
            if (previousHolder != null) {
                previousHolder.itemView.tv_item_classif_left_name.isSelected = false
                previousHolder.itemView.view_item_classif_left.visibility = View.GONE
                previousHolder.itemView.lin_item_classif_left.setBackgroundResource(R.color.grayF5)
            } else {
                notifyItemChanged(selectedPosition)
            }

            // Example: with row 2 selected and row 5 clicked, item 2's flag becomes false,
            // selectedPosition becomes 5 and item 5's flag becomes true. Clicking the selected row
            // again clears and then resets the same flag, so it stays selected.
            data[selectedPosition].isSelected = false
            selectedPosition = position
            data[selectedPosition].isSelected = true

            holder.itemView.tv_item_classif_left_name.isSelected = true
            holder.itemView.view_item_classif_left.visibility = View.VISIBLE
            holder.itemView.lin_item_classif_left.setBackgroundResource(R.color.white)

        } else {
            selectedPosition = position
            data[selectedPosition].isSelected = true
            holder.itemView.tv_item_classif_left_name.isSelected = true
            holder.itemView.view_item_classif_left.visibility = View.VISIBLE
            holder.itemView.lin_item_classif_left.setBackgroundResource(R.color.white)
        }
    }

    override fun convert(holder: BaseViewHolder, item: SonBean) {
        holder.itemView.tv_item_classif_left_name.text = item.cat_name
        // Binding sets both the name and the marker state from the flag, because a reused row may
        // still carry another item's highlight.
        holder.itemView.tv_item_classif_left_name.isSelected = item.isSelected
        if (item.isSelected) {
            holder.itemView.view_item_classif_left.visibility = View.VISIBLE
            holder.itemView.lin_item_classif_left.setBackgroundResource(R.color.white)
        } else {
            holder.itemView.view_item_classif_left.visibility = View.GONE
            holder.itemView.lin_item_classif_left.setBackgroundResource(R.color.grayF5)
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
