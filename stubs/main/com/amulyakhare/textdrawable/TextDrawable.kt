// Stand-in for TextDrawable (not served by any registry): text, such as initials, drawn in white
// on a rectangle of one colour.
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class TextDrawable private constructor(
    val text: String, val color: Int, private val width: Int, private val height: Int
) : Drawable() {
    private val fill = Paint().apply { this.color = this@TextDrawable.color }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val area = bounds
        canvas.drawRect(area, fill)
        textPaint.textSize = minOf(area.width(), area.height()) / 2f
        val baseline = area.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, area.exactCenterX(), baseline, textPaint)
    }

    override fun getIntrinsicWidth() = width
    override fun getIntrinsicHeight() = height
    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        textPaint.alpha = alpha
    }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
    }
    /**
     * Always reports OPAQUE, although setAlpha can make it see-through. The library's TextDrawable
     * reports TRANSLUCENT.
     */
    override fun getOpacity() = PixelFormat.OPAQUE

    class Builder {
        private var width = -1
        private var height = -1

        fun beginConfig() = this
        fun width(width: Int) = apply { this.width = width }
        fun height(height: Int) = apply { this.height = height }
        fun endConfig() = this
        fun rect() = this
        fun build(text: String, color: Int) = TextDrawable(text, color, width, height)
    }

    companion object {
        fun builder() = Builder()
    }
}
