/*
 * A text span drawn as a pill. getSize reserves the text width plus a padding on each side. draw
 * fills or outlines a rounded box over the text's ascent-to-descent band, then writes the text
 * inside it. Both compute the same width, so the box fits the space reserved for it.
 */
package com.prinoren.core.ui.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import android.widget.TextView

/**
 * Draws its text in fgColor on a rounded bgColor box. Style 0 fills the box; any other style
 * draws only its outline.
 */
class RadiusBgSpan(
    private val bgColor: Int,
    private val fgColor: Int,
    private val view: TextView,
    private val style: Int
) : ReplacementSpan() {

    /**
     * Each side gets 0.3 of the view's text size: 20 px text gives 6 px, so the width grows by 12
     * px.
     */
    private val padding: Float
        get() = view.textSize * 0.3f

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return (paint.measureText(text, start, end) + padding * 2).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val oldColor = paint.color
        val oldStyle = paint.style
        val width = paint.measureText(text, start, end) + padding * 2
        val metrics = paint.fontMetrics
        val rect = RectF(x, y + metrics.ascent, x + width, y + metrics.descent)
        // Half the height makes the ends fully round.
        val radius = rect.height() / 2
        paint.color = bgColor
        paint.style = if (style == 0) Paint.Style.FILL else Paint.Style.STROKE
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.style = Paint.Style.FILL
        paint.color = fgColor
        canvas.drawText(text ?: "", start, end, x + padding, y.toFloat(), paint)
        // The paint is shared with the rest of the line, so its color and style are put back.
        paint.color = oldColor
        paint.style = oldStyle
    }
}
