/*
 * Paints a pale full-width bar, a red bar over the share given to setProgress, and a white label
 * with that share as a whole percent. setProgress stores the clamped share, writes the label into
 * the content description and asks for a redraw. onDraw reads both of these back.
 */
package com.example.jinhaigang.util.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A bar filled to the sold share (0 to 1) with the share written on it. */
class TextProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0.0

    fun setProgress(progress: Double) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
        this.progress = progress.coerceIn(0.0, 1.0)
        // Rounds to a whole percent: 0.456 gives 46 and the label "已抢46%".
        contentDescription = "已抢" + Math.round(this.progress * 100) + "%"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = Color.parseColor("#FDE0DC")
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.color = Color.parseColor("#E53935")
        // The red width is the share of the view width, e.g. 0.5 of 300 px fills 150 px.
        canvas.drawRect(0f, 0f, (width * progress).toFloat(), height.toFloat(), paint)
        paint.color = Color.WHITE
        // The text is 80% of the bar height, and the baseline sits at that same height, so the
        // text fills the bar from top to baseline.
        paint.textSize = height * 0.8f
        canvas.drawText(contentDescription?.toString() ?: "", 8f, height * 0.8f, paint)
    }
}
