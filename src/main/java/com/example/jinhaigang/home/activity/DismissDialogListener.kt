/*
 * Closes the dialog given at construction each time the view carrying this listener is clicked.
 */
package com.example.jinhaigang.home.activity

/**
 * 关闭对话框监听器
 */
internal class DismissDialogListener(private val dialog: android.support.v7.app.AlertDialog) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        dialog.dismiss()
    }
}
