/*
 * Raises the quantity shown in the product sheet by one on each click, after reading the current
 * text. So "3" becomes 4, and text that is not an integer counts as 1 and becomes 2.
 */
package com.example.jinhaigang.home.activity

import android.text.Editable
import android.widget.TextView
import com.example.jinhaigang.R

/**
 * 数量增加监听器
 */
internal class QuantityIncrementListener(
    private var i: Int,
    private val inflate: android.view.View
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        val numTextView: TextView = inflate.findViewById(R.id.tv_dialog_product_details_num)
        i = numTextView.text.toString().toIntOrNull() ?: 1
        i += 1
        numTextView.text = Editable.Factory.getInstance().newEditable(i.toString())
    }
}
