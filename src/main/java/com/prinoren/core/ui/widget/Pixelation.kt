/*
 * Shared helpers for the Pixelation widgets. countPow gives the design-to-screen scale,
 * isNightMode reads the night bit of the UI mode, and an extension returns a StateListDrawable
 * state's drawable through getStateDrawableMethod.
 */
package com.prinoren.core.ui.widget

import android.content.res.Configuration
import android.view.View
import kotlin.math.min

/**
 * Layouts are drawn for a screen whose short side is this many px.
 */
private const val DESIGN_SHORT_SIDE = 720f

/**
 * Scale from design px to screen px: the screen's short side over the design's, e.g. 1080 / 720
 * gives 1.5.
 */
fun countPow(view: View): Float {
    val metrics = view.resources.displayMetrics
    val shortSide = min(metrics.widthPixels, metrics.heightPixels)
    // A zero or negative short side falls back to 1 instead of a zero scale.
    if (shortSide <= 0) return 1f
    return shortSide / DESIGN_SHORT_SIDE
}

fun isNightMode(view: View): Boolean {
    // Masks uiMode to its night bits, so other mode bits don't affect the test.
    return (view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
}

/**
 * Public access to a state's drawable, which the framework keeps hidden before API 29.
 */
fun android.graphics.drawable.StateListDrawable.getDrawable(index: Int): android.graphics.drawable.Drawable? {
    return StateListDrawable.getStateDrawableMethod.invoke(this, index) as android.graphics.drawable.Drawable?
}
