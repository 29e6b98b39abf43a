/*
 * Raises the quantity shown in the product dialog by one, stores it in the shared counter and
 * writes it back to the field.
 */
package com.example.jinhaigang.classif.activity

import android.text.Editable
import android.view.View
import android.widget.TextView

import com.example.jinhaigang.R

import kotlin.jvm.internal.Ref

internal class IncrementClickListener(private val counter: Ref.IntRef,
                                      private val dialogView: View) : View.OnClickListener {

    override fun onClick(v: View) {
        counter.element = dialogView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString().toIntOrNull() ?: 1

        // Text that is not an integer counts as 1, so it becomes 2.
        counter.element++
        dialogView.findViewById<TextView>(R.id.tv_dialog_product_details_num).setText(Editable.Factory.getInstance().newEditable("" + counter.element))
    }
}
