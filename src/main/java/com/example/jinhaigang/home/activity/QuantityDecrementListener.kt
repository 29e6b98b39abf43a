/*
 * Lowers the quantity shown in the product sheet by one on each click, never going below 1. The
 * current text is read each time, so "3" becomes 2, "1" stays 1, and text that is not an integer
 * becomes 1.
 */
package com.example.jinhaigang.home.activity

import android.text.Editable
import android.widget.TextView
import com.example.jinhaigang.R

/**
 * 数量减少监听器
 */
internal class QuantityDecrementListener(
    private var i: Int,
    private val inflate: android.view.View
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        val numTextView: TextView = inflate.findViewById(R.id.tv_dialog_product_details_num)
        i = numTextView.text.toString().toIntOrNull() ?: 1
        
        if (i > 1) {
            i -= 1
        } else {
            i = 1
        }
        
        numTextView.text = Editable.Factory.getInstance().newEditable(i.toString())
    }
}
