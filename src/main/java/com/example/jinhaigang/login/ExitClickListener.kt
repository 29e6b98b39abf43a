/*
 * Shared click handler that ends the whole process with exit status zero.
 */
package com.example.jinhaigang.login

import android.view.View

internal object ExitClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        System.exit(0)
    }
}
