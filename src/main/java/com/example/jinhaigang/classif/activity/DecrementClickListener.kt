/*
 * Lowers the quantity shown in the product dialog by one, never below 1, and writes the result to
 * both the field and the shared counter.
 */
package com.example.jinhaigang.classif.activity

import android.text.Editable
import android.view.View
import android.widget.TextView

import com.example.jinhaigang.R

import kotlin.jvm.internal.Ref

internal class DecrementClickListener(private val counter: Ref.IntRef,
                                      private val dialogView:View) : View.OnClickListener {

    override fun onClick(v: View) {
        counter.element = dialogView.findViewById<TextView>(R.id.tv_dialog_product_details_num).text.toString().toIntOrNull() ?: 1
        // The field is reread first: "3" gives 2, while "1", "0", "-4" or non-numeric text all
        // give 1.
        if (counter.element > 1) {
            counter.element = counter.element - 1
        } else {
            counter.element = 1
        }
        dialogView.findViewById<TextView>(R.id.tv_dialog_product_details_num).setText(Editable.Factory.getInstance().newEditable("" + counter.element))
    }
}
