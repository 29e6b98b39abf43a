/*
 * Closes the dialog it was built with on any click of its view.
 */
package com.example.jinhaigang.classif.activity

import android.support.v7.app.AlertDialog
import android.view.View

internal class DismissClickListener(
    private val dialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
