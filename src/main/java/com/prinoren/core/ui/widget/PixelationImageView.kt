/*
 * An image view whose fixed layout_width and layout_height are reread as design px. onMeasure
 * enforces them as exact sizes multiplied by the screen scale. The scale is taken once at
 * construction. The setters let code change the design size later and ask for a new layout.
 */
package com.prinoren.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image whose fixed width and height are given in design px and scaled by countPow when
 * measured. A size of 0 or less leaves that side to the layout.
 */
@Suppress("PropertyName")
class PixelationImageView : AppCompatImageView {
    /**
     * Design px; only values above 0 override the parent's measure spec.
     */
    var design_width: Int = 0
        set(value) {
            field = value
            requestLayout()
        }
    var design_height: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var pow = 1f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Computed once here and never updated afterwards.
        pow = countPow(this)
        val attributes = context.obtainStyledAttributes(
            attrs, intArrayOf(android.R.attr.layout_width, android.R.attr.layout_height)
        )
        // match_parent and wrap_content read back negative and are left to the layout.
        design_width = attributes.getLayoutDimension(0, 0)
        design_height = attributes.getLayoutDimension(1, 0)
        attributes.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        if (design_width > 0) {
            // EXACTLY overrides whatever the parent allowed: a design 200 at a pow of 1.5 gives
            // exactly 300 px.
            widthSpec = MeasureSpec.makeMeasureSpec((design_width * pow).toInt(), MeasureSpec.EXACTLY)
        }
        if (design_height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec((design_height * pow).toInt(), MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
