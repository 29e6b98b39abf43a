package com.example.jinhaigang.util

import android.app.Dialog

/** Readies a bottom sheet before it is shown: no frame of its own. */
object DialogHelper {
    fun setup(dialog: Dialog) {
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
