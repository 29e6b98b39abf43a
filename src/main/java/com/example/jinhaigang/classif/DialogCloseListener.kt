/*
 * Closes the given dialog whenever the view it is attached to is clicked.
 */
package com.example.jinhaigang.classif

import android.support.v7.app.AlertDialog
import android.view.View

internal class DialogCloseListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
