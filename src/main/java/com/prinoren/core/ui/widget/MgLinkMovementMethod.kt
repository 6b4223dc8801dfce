/*
 * Resolves a touch on a TextView to a character offset and fires the ClickableSpan found there.
 * One lazily created instance serves every text view.
 */
package com.prinoren.core.ui.widget

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Clicks the html links of a text view. A touch outside any link is not consumed, so the view's
 * own click listener still works.
 */
class MgLinkMovementMethod : LinkMovementMethod() {
    companion object {
        private val sInstance: MgLinkMovementMethod by lazy { MgLinkMovementMethod() }

        fun getInstance(): MovementMethod = sInstance
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        // Moves and cancels are left to the view.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false
        }
        // Shifts the touch into the text layout's coordinates: padding is removed and scroll is
        // added, so a scrolled view still hits the right line.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val layout = widget.layout ?: return false
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
        if (links.isEmpty()) {
            Selection.removeSelection(buffer)
            return false
        }
        // A DOWN on a link is consumed, so the view receives the matching UP. Only the UP clicks,
        // and only the first span at that offset.
        if (action == MotionEvent.ACTION_UP) {
            links[0].onClick(widget)
        }
        return true
    }
}
