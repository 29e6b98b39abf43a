/*
 * Lowers the quantity in the product spec dialog by one per click. It reads the current count back
 * from the number field first, so a typed edit is honoured, then writes the result to both the
 * shared counter and the field.
 */
package com.example.jinhaigang.classif

import android.text.Editable
import android.view.View
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlin.jvm.internal.Ref

internal class QuantityMinusListener(private val quantity: Ref.IntRef, private val dialogView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        // Empty or non-numeric text counts as 1.
        quantity.element = dialogView.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1

        // Values of 1 or below are reset to 1, including a 0 typed by hand. So 3 becomes 2, but 0
        // becomes 1.
        if (quantity.element > 1) {
            quantity.element--
        } else {
            quantity.element = 1
        }
        dialogView.tv_dialog_product_details_num.text =
            Editable.Factory.getInstance().newEditable(quantity.element.toString())
    }
}
