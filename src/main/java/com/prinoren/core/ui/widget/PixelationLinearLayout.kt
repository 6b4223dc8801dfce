/*
 * A LinearLayout that treats its XML size, padding and margins as design px and rescales them by
 * pow on every measure pass. The design values are read once in the constructor. onMeasure then
 * rewrites the measure specs when the parent demands an exact size, the margins in its own layout
 * params and its padding, all before LinearLayout measures the children. pow and the public margin
 * fields can be changed from outside, and the next measure applies them.
 */
package com.prinoren.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A LinearLayout whose fixed size, margins and padding are given in design px and scaled by pow when measured.
 */
open class PixelationLinearLayout : LinearLayout {
    var pow = 1f

    var designMarginLeft = 0
    var designMarginTop = 0
    var designMarginRight = 0
    var designMarginBottom = 0

    /**
     * Kept apart from the view's real padding, which holds the scaled values after a measure.
     */
    private var designPaddingLeft = 0
    private var designPaddingTop = 0
    private var designPaddingRight = 0
    private var designPaddingBottom = 0

    private var designWidth = 0
    private var designHeight = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        pow = countPow(this)
        val attributes = context.obtainStyledAttributes(
            attrs,
            intArrayOf(
                android.R.attr.padding,
                android.R.attr.paddingLeft,
                android.R.attr.paddingTop,
                android.R.attr.paddingRight,
                android.R.attr.paddingBottom,
                android.R.attr.layout_margin,
                android.R.attr.layout_marginLeft,
                android.R.attr.layout_marginTop,
                android.R.attr.layout_marginRight,
                android.R.attr.layout_marginBottom
            )
        )
        // The shorthand seeds all four sides, and a side attribute overrides only its own side.
        val padding = attributes.getDimensionPixelSize(0, 0)
        // For example, padding 10 with paddingTop 4 gives 10, 4, 10, 10 for left, top, right and
        // bottom.
        designPaddingLeft = attributes.getDimensionPixelSize(1, padding)
        designPaddingTop = attributes.getDimensionPixelSize(2, padding)
        designPaddingRight = attributes.getDimensionPixelSize(3, padding)
        designPaddingBottom = attributes.getDimensionPixelSize(4, padding)
        val margin = attributes.getDimensionPixelSize(5, 0)
        designMarginLeft = attributes.getDimensionPixelSize(6, margin)
        designMarginTop = attributes.getDimensionPixelSize(7, margin)
        designMarginRight = attributes.getDimensionPixelSize(8, margin)
        designMarginBottom = attributes.getDimensionPixelSize(9, margin)
        attributes.recycle()
        // Only fixed sizes are design px; match_parent and wrap_content read back negative.
        val size = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.layout_width, android.R.attr.layout_height))
        // The default of 0 also covers a missing attribute, which then counts as no fixed size.
        designWidth = size.getLayoutDimension(0, 0)
        designHeight = size.getLayoutDimension(1, 0)
        size.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        // A fixed design size is scaled like the Pixelation text views' (EXACTLY specs only).
        if (designWidth > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // designWidth 300 at a pow of 1.5 becomes an exact 450 px. AT_MOST and UNSPECIFIED
            // specs pass through unscaled.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((designWidth * pow).toInt(), MeasureSpec.EXACTLY)
        }
        if (designHeight > 0 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((designHeight * pow).toInt(), MeasureSpec.EXACTLY)
        }
        val layoutParams = layoutParams
        // Margins are applied only when the parent uses margin params. All-zero design margins
        // leave whatever the params already hold.
        if (layoutParams is ViewGroup.MarginLayoutParams &&
            (designMarginLeft != 0 || designMarginTop != 0 || designMarginRight != 0 || designMarginBottom != 0)
        ) {
            // Computed from the stored design values each time, so repeated measures never
            // compound the scale: a design 8 at a pow of 1.5 stays 12.
            layoutParams.setMargins(
                (designMarginLeft * pow).toInt(),
                (designMarginTop * pow).toInt(),
                (designMarginRight * pow).toInt(),
                (designMarginBottom * pow).toInt()
            )
        }
        // Same rule as the margins: the padding is scaled from the design values on each pass, so
        // it doesn't grow. All-zero design padding keeps the view's existing padding.
        if (designPaddingLeft != 0 || designPaddingTop != 0 || designPaddingRight != 0 || designPaddingBottom != 0) {
            setPadding(
                (designPaddingLeft * pow).toInt(),
                (designPaddingTop * pow).toInt(),
                (designPaddingRight * pow).toInt(),
                (designPaddingBottom * pow).toInt()
            )
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
