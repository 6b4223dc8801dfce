/*
 * Keeps at most one button on the game activity's decor view, tracked in floatView and changed
 * only on the UI thread. show sizes the button from dp, pins it to the start edge halfway down,
 * and wires DragListener and the float-center click. dismiss detaches it and clears floatView, so
 * a later show builds a new one.
 */
package com.prinoren.ui.widget.floatview

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiPresenter

/**
 * The float button: a small draggable button on the game activity's decor view. A tap opens the
 * float center (SdkUiPresenter.floatCenter); a drag moves the button inside the decor view.
 * Shown after login and dismissed after logout by MgSDKManager.
 */
object FloatManager {
    private const val SIZE_DP = 48

    private var floatView: View? = null

    fun show() {
        RunnableHandler.runOnUiThread {
            // One button at a time, and only once the game activity exists.
            if (floatView != null || !ContextUtil.isGameActivityInitialized()) return@runOnUiThread
            val activity = ContextUtil.getGameActivity()
            val decorView = activity.window.decorView as ViewGroup
            // 48 dp at a density of 2.0 gives 96 px.
            val size = (SIZE_DP * activity.resources.displayMetrics.density).toInt()
            val button = ImageView(activity)
            button.setImageResource(R.drawable.float_button)
            button.layoutParams =
                FrameLayout.LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL)
            button.setOnTouchListener(DragListener())
            button.setOnClickListener { SdkUiPresenter.instance.floatCenter() }
            decorView.addView(button)
            floatView = button
        }
    }

    fun dismiss() {
        RunnableHandler.runOnUiThread {
            // A button with no parent is simply forgotten.
            floatView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            floatView = null
        }
    }

    /**
     * Moves the button with the finger, kept inside its parent. A touch that moves less than the
     * touch slop counts as a click.
     */
    private class DragListener : View.OnTouchListener {
        /**
         * Finger and button positions at ACTION_DOWN; each move is measured from these, not from
         * the last event.
         */
        private var downRawX = 0f
        private var downRawY = 0f
        private var downX = 0f
        private var downY = 0f
        private var dragging = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downX = view.x
                    downY = view.y
                    dragging = false
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                    // Squared lengths avoid a square root. With a slop of 8 px, a move of (5, 5)
                    // gives 50 < 64 and stays a tap, while (6, 6) gives 72 and starts a drag.
                    // Dragging then holds until the next ACTION_DOWN.
                    if (dragging || dx * dx + dy * dy > slop * slop) {
                        dragging = true
                        val parent = view.parent as? View
                        // The bounds are floored at 0 because coerceIn throws when max < min, as
                        // with no parent (width 0) or a parent smaller than the button. A 1080 px
                        // parent and a 96 px button give x in 0..984.
                        val maxX = ((parent?.width ?: 0) - view.width).toFloat().coerceAtLeast(0f)
                        val maxY = ((parent?.height ?: 0) - view.height).toFloat().coerceAtLeast(0f)
                        view.x = (downX + dx).coerceIn(0f, maxX)
                        view.y = (downY + dy).coerceIn(0f, maxY)
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // Returning true below keeps View's own click detection out, so this call is
                    // the only way the click listener runs; a finished drag fires nothing.
                    if (!dragging) view.performClick()
                }
            }
            return true
        }
    }
}
