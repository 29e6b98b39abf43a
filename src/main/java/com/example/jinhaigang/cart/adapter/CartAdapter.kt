/*
 * Binds each cart line to a row and passes row actions to the screen through four callbacks, each
 * a no-op until set. convert fills the texts and picture, hides the views listed in hiddenViews,
 * and wires the tick, minus, plus and quantity views to those callbacks. setItemVisible edits
 * hiddenViews and redraws every row, so a caller can toggle a column without touching the rows.
 */
package com.example.jinhaigang.cart.adapter

import android.support.annotation.LayoutRes
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.example.jinhaigang.R
import com.example.jinhaigang.common.BaseAdapter
import com.example.jinhaigang.common.BaseViewHolder
import com.example.jinhaigang.model.CarBean
import com.example.jinhaigang.util.ui.loadImage

/**
 * Cart lines: a tick, the picture, title, spec, price and quantity with minus and plus. A tick
 * changes the line's isSelected before its listener runs.
 */
class CartAdapter(@LayoutRes layoutResId: Int = R.layout.item_cart) : BaseAdapter<CarBean>(layoutResId) {
    private var onMinusClick: (CarBean) -> Unit = {}
    private var onAddClick: (CarBean) -> Unit = {}
    private var onNumClick: (CarBean) -> Unit = {}
    private var onCheckedChange: (CarBean) -> Unit = {}
    /**
     * Ids of row views to hide; because it is a set, hiding the same id twice still leaves one
     * entry.
     */
    private val hiddenViews = HashSet<Int>()

    fun setOnMinusClick(listener: (CarBean) -> Unit) {
        onMinusClick = listener
    }

    fun setOnAddClick(listener: (CarBean) -> Unit) {
        onAddClick = listener
    }

    fun setOnNumClick(listener: (CarBean) -> Unit) {
        onNumClick = listener
    }

    fun setOnCheckedChange(listener: (CarBean) -> Unit) {
        onCheckedChange = listener
    }

    /** Shows or hides the view with this id in every line. */
    fun setItemVisible(id: Int, visible: Boolean) {
        if (visible) hiddenViews.remove(id) else hiddenViews.add(id)
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: CarBean) {
        with(holder.itemView) {
            // The safe call skips any id that findViewById does not find in this row, instead of
            // throwing.
            hiddenViews.forEach { findViewById<View>(it)?.visibility = View.GONE }
            findViewById<ImageView>(R.id.img_item_cart_img).loadImage(item.pro_pic)
            findViewById<TextView>(R.id.tv_item_cart_name).text = item.pro_title
            findViewById<TextView>(R.id.tv_item_cart_guige).text = item.guige_name
            findViewById<TextView>(R.id.tv_item_cart_price).text = "￥" + item.price
            findViewById<TextView>(R.id.tv_item_cart_num).text = item.num.toString()
            val tick = findViewById<CheckBox>(R.id.cb_item_cart)
            // This is set before the listener is attached, and the listener is a click listener.
            // Restoring a recycled row's tick therefore never fires onCheckedChange.
            tick.isChecked = item.isSelected
            tick.setOnClickListener {
                // The CheckBox has already toggled when the click arrives, so the item copies the
                // new state. Ticking an unticked line sets isSelected to true before
                // onCheckedChange sees the item.
                item.isSelected = tick.isChecked
                onCheckedChange(item)
            }
            findViewById<TextView>(R.id.tv_item_cart_jian).setOnClickListener { onMinusClick(item) }
            findViewById<TextView>(R.id.tv_item_cart_jia).setOnClickListener { onAddClick(item) }
            findViewById<TextView>(R.id.tv_item_cart_num).setOnClickListener { onNumClick(item) }
        }
    }
}
