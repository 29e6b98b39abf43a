/*
 * Lists a product's Guige specs as selectable chips, and only specs whose skukucun parses to more
 * than zero can be picked. A pick is tracked in two ways. selectedPosition drives
 * updateSelection's in-place restyling, while selectedGuige decides how convert marks a chip when
 * it is bound. setData clears both before a new list arrives.
 */
package com.example.jinhaigang.classif.adapter

import android.graphics.Color
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View

import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.Guige
import kotlinx.android.synthetic.main.item_product_details_dailog.view.*

class ProductDetailsDailogAdapter(@LayoutRes layoutId: Int = R.layout.item_product_details_dailog) :
    BaseAdapter<Guige>(layoutId) {

    // Required by updateSelection once a prior pick exists; if it is unset, the !! throws on the
    // second pick.
    private var recyclerView: RecyclerView? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    // Moves the selection highlight from the previously selected item to the clicked one
    private fun updateSelection(holder: BaseViewHolder, position: Int) {
        if (selectedPosition != -1) {

            val previousHolder =
                recyclerView!!.findViewHolderForLayoutPosition(selectedPosition)

            if (previousHolder != null) {
                previousHolder.itemView.tv_item_product_details_dailog_name.isSelected = false
            } else {
                notifyItemChanged(selectedPosition)
            }

            data[selectedPosition].isSelected = false
            selectedPosition = position
            data[selectedPosition].isSelected = true

            holder.itemView.tv_item_product_details_dailog_name.isSelected = true
        } else {
            selectedPosition = position
            data[selectedPosition].isSelected = true
            holder.itemView.tv_item_product_details_dailog_name.isSelected = true
        }
    }

    override fun convert(holder: BaseViewHolder, item: Guige) {
        holder.itemView.tv_item_product_details_dailog_name.text = item.skuname
        // Integer.parseInt throws NumberFormatException for a non-numeric skukucun, both here and
        // in the click handler.
        if (Integer.parseInt(item.skukucun) > 0) {
            holder.itemView.tv_item_product_details_dailog_name.setBackgroundResource(R.drawable.selector_redc7_gray44)
            // Binding highlights only the picked SKU.
            holder.itemView.tv_item_product_details_dailog_name.isSelected = item === selectedGuige
        } else {
            // Out-of-stock chips get gray text and a border shape, and they never get a selected
            // state.
            holder.itemView.tv_item_product_details_dailog_name.setTextColor(
                Color.parseColor
                ("#C9C9C9")
            )
            holder.itemView.tv_item_product_details_dailog_name.setBackgroundResource(R.drawable.shape_grayc7_border3)
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicks on specs with zero or negative stock are ignored.
                if (Integer.parseInt(item.skukucun) > 0) {
                    updateSelection(holder, holder.adapterPosition)
                    // onItemClick runs before selectedGuige is updated, so a listener reading
                    // selectedGuige there still sees the previous pick.
                    onItemClick(item)
                    selectedGuige = item
                }
            }
        })
        // Keeping holders out of the recycle pool stops a grayed chip from being rebound to an
        // in-stock spec with its gray text still set.
        holder.setIsRecyclable(false)
    }

    var selectedGuige: Guige? = null

    // Another product's specs start with none of them picked.
    override fun setData(list: List<Guige>?) {
        selectedGuige = null
        selectedPosition = -1
        super.setData(list)
    }

}
