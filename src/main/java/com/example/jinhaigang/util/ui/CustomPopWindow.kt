/*
 * PopupWindowBuilder collects a content view and a size, then create builds a focusable
 * PopupWindow that outside taps can dismiss. The wrapper only shows it under an anchor or
 * dismisses it.
 */
package com.example.jinhaigang.util.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow

/** A popup under an anchor, built with PopupWindowBuilder. */
class CustomPopWindow private constructor(private val popupWindow: PopupWindow) {

    fun showAsDropDown(anchor: View) = popupWindow.showAsDropDown(anchor)

    fun dismiss() = popupWindow.dismiss()

    class PopupWindowBuilder(private val context: Context) {
        private var view: View? = null
        // Width and height stay 0 unless size is called.
        private var width = 0
        private var height = 0

        fun setView(view: View): PopupWindowBuilder {
            this.view = view
            return this
        }

        fun size(width: Int, height: Int): PopupWindowBuilder {
            this.width = width
            this.height = height
            return this
        }

        fun create(): CustomPopWindow {
            // Without a view, an empty View is used as content.
            val window = PopupWindow(view ?: View(context), width, height, true)
            window.setBackgroundDrawable(ColorDrawable())
            window.isOutsideTouchable = true
            return CustomPopWindow(window)
        }
    }
}
