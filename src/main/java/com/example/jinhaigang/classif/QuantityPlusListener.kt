/*
 * Raises the dialog's quantity by one per click. It re-reads the number field first, with
 * non-numeric text counting as 1, then writes the new value back. So 4 becomes 5 and empty text
 * becomes 2.
 */
package com.example.jinhaigang.classif

import android.text.Editable
import android.view.View
import kotlinx.android.synthetic.main.dialog_product_details.view.*
import kotlin.jvm.internal.Ref

internal class QuantityPlusListener(
    private val quantity: Ref.IntRef,
    private val dialogView: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        quantity.element = dialogView.tv_dialog_product_details_num.text.toString().toIntOrNull() ?: 1

        quantity.element++
        dialogView.tv_dialog_product_details_num.text = Editable.Factory.getInstance().newEditable(quantity.element.toString())
    }
}
