/*
 * show builds an AlertDialog around a numeric EditText prefilled with num. The confirm button
 * passes a parsed value to onConfirm, which subclasses override; context must not be null.
 */
package com.example.jinhaigang.util.dialog

import android.content.Context
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.widget.EditText

/** Asks for a quantity, starting from num; a whole number of at least 1 is confirmed. */
open class NumInputDialog(private val context: Context?, private val num: Int) {

    open fun onConfirm(num: Int) {}

    fun show() {
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText(num.toString())
        AlertDialog.Builder(context!!)
            .setTitle("修改数量")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val value = input.text.toString().toIntOrNull()
                // E.g. "0", empty text or "99999999999" (beyond Int) are dropped without a
                // message, while "12" calls onConfirm(12).
                if (value != null && value >= 1) onConfirm(value)
            }
            .show()
    }
}
