/*
 * Scales a TextView from design values: the factor from countPow multiplies text size, line
 * spacing, explicit width and height, minimum sizes, padding, margins, drawable padding and icon
 * sizes. The constructor reads raw XML values once in init and keeps the layout-related ones in
 * design fields; onMeasure applies them scaled on every pass, so they never compound. Text from
 * XML is reparsed as HTML through HtmlTagHandler, whose click spans call the listener held here.
 * Compound drawables are resized to the icon size and, in night mode, tinted with the text color.
 */
package com.prinoren.core.ui.widget

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import com.prinoren.core.ui.R

@Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
class PixelationTextView : AppCompatTextView {
    /**
     * Base for the spans HtmlTagHandler builds; the single-argument onClick from ClickableSpan
     * forwards the stored flag and text to the three-argument one.
     */
    abstract class HtmlClickableSpan(var flag: String, var text: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick(widget, flag, text)
        }

        abstract fun onClick(widget: View, flag: String?, text: String?)
    }

    interface OnHtmlClickListener {
        fun onHtmlClick(flag: String, text: String)
    }

    constructor(context: Context) : this(context, null)

    @JvmField
    var mOnHtmlClickListener: OnHtmlClickListener? = null

    constructor(context: Context, attrs: AttributeSet?) :
            this(context, attrs, android.R.attr.textViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * Scale factor, 0 until init sets it; every scaled value below reads it, so init computes it
     * before anything else.
     */
    private var pow = 0f

    /**
     * Raw layout_width and layout_height in pixels; match_parent and wrap_content come back
     * negative, so only explicit sizes are above 0 and get applied.
     */
    private var designWidth = 0
    private var designHeight = 0

    private var designPadding = 0
    private var designPaddingBottom = 0
    private var designPaddingRight = 0
    private var designPaddingTop = 0
    private var designPaddingLeft = 0
    private var designMargin = 0
    private var designMarginBottom = 0
    private var designMarginRight = 0
    private var designMarginTop = 0
    private var designMarginLeft = 0

    private var designDrawablepadding = 0

    private fun init(context: Context, attrs: AttributeSet?) {
        paint.isAntiAlias = true
        includeFontPadding = false
        offsetTopAndBottom(0)
        pow = countPow(this)


        var lineSpacingAttrs =
            context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.lineSpacingExtra))
        // Both lineSpacingExtra and textSize are still unscaled here, so pow is applied to them
        // exactly once below.
        var lineSpacingExtra = lineSpacingAttrs.getLayoutDimension(0, 0)
        lineSpacingAttrs.recycle()

        // With multiplier 0 the added amount is the whole line height: textSize 20 and pow 1.5
        // give 20 × 1.65 × 1.5 = 49.5 px, and an extra of 6 gives (20 + 6) × 1.5 = 39 px.
        if (lineSpacingExtra == 0) {
            //为0则默认行高为字号的1.65倍
            setLineSpacing(textSize * 1.65f * pow, 0f)
        } else {
            setLineSpacing((textSize + lineSpacingExtra) * pow, 0f)
        }
        // Runs after the line spacing so that spacing used the unscaled size; calling it again
        // with the already scaled textSize would scale twice.
        setPixelationTextSize(textSize)
        // Reparses XML text as HTML; no listener is passed, so no movement method is set yet.
        if (!TextUtils.isEmpty(text)) setHtml(text.toString())
        var attributes = context.obtainStyledAttributes(
            attrs, intArrayOf(
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                android.R.attr.minWidth,
                android.R.attr.minHeight
            )
        )
        designWidth = attributes.getLayoutDimension(0, 0)
        designHeight = attributes.getLayoutDimension(1, 0)

        val minDesignWidth = attributes.getLayoutDimension(2, 0)
        val minDesignHeight = attributes.getLayoutDimension(3, 0)
        attributes.recycle()
        // Both the View minimum and the TextView minimum width get the scaled value, since each is
        // kept separately.
        if (minDesignWidth > 0) {
            minimumWidth = (pow * minDesignWidth).toInt()
            setMinWidth((minDesignWidth * pow).toInt())
        }
        if (minDesignHeight > 0) {
            minimumHeight = (pow * minDesignHeight).toInt()
            setMinHeight((minDesignHeight * pow).toInt())
        }


        attributes = context.obtainStyledAttributes(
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
        // getDimensionPixelSize has already converted to pixels; pow is applied later, in
        // onMeasure. A side-specific attribute overrides the shared padding, and likewise for
        // margins.
        val padding =
            attributes.getDimensionPixelSize(0, 0)
        designPadding = padding
        designPaddingLeft = padding
        designPaddingTop = padding
        designPaddingRight = padding
        designPaddingBottom = padding
        if (attributes.hasValue(1)) {
            designPaddingLeft = attributes.getDimensionPixelSize(1, 0)
        }
        if (attributes.hasValue(2)) {
            designPaddingTop = attributes.getDimensionPixelSize(2, 0)
        }
        if (attributes.hasValue(3)) {
            designPaddingRight = attributes.getDimensionPixelSize(3, 0)
        }
        if (attributes.hasValue(4)) {
            designPaddingBottom = attributes.getDimensionPixelSize(4, 0)
        }

        val margin =
            attributes.getDimensionPixelSize(5, 0)
        designMargin = margin
        designMarginLeft = margin
        designMarginTop = margin
        designMarginRight = margin
        designMarginBottom = margin
        if (attributes.hasValue(6)) {
            designMarginLeft = attributes.getDimensionPixelSize(6, 0)
        }
        if (attributes.hasValue(7)) {
            designMarginTop = attributes.getDimensionPixelSize(7, 0)
        }
        if (attributes.hasValue(8)) {
            designMarginRight = attributes.getDimensionPixelSize(8, 0)
        }
        if (attributes.hasValue(9)) {
            designMarginBottom = attributes.getDimensionPixelSize(9, 0)
        }
        attributes.recycle()

        setUpCompoundDrawables(context, attrs)

    }


    private var designIconWidth = 0
    private var designIconHeight = 0
    /**
     * Left, top, right and bottom compound drawables, replaced in place with resized or rebuilt
     * ones.
     */
    private lateinit var drawables: Array<Drawable?>

    @Suppress("NON_EXHAUSTIVE_WHEN_STATEMENT")
    private fun setUpCompoundDrawables(context: Context, attrs: AttributeSet?) {
        drawables = compoundDrawables

        var attributes = context.obtainStyledAttributes(
            attrs,
            intArrayOf(
                android.R.attr.drawablePadding,
            )
        )
        designDrawablepadding = attributes.getDimensionPixelSize(0, 0)
        attributes.recycle()

        if (designDrawablepadding > 0) {
            compoundDrawablePadding = (designDrawablepadding * pow).toInt()
        }

        attributes = context.obtainStyledAttributes(
            attrs,
            intArrayOf(
                R.attr.icon_width, R.attr.icon_height
            )
        )
        // Read as plain integers, not dimensions, then scaled: icon_width 24 at pow 2 gives 48.
        designIconWidth = attributes.getInt(0, 0)
        designIconHeight = attributes.getInt(1, 0)
        attributes.recycle()
        val iconWidth = if (designIconWidth > 0) (designIconWidth * pow).toInt() else 0
        val iconHeight = if (designIconHeight > 0) (designIconHeight * pow).toInt() else 0

        // 只设置了宽或高时，另一边取相同的值
        val boundsWidth = if (iconWidth == 0) iconHeight else iconWidth
        val boundsHeight = if (iconHeight == 0) iconWidth else iconHeight


        attributes = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.icon_disableNightMode))
        val disableNightMode = attributes.getBoolean(0, false)
        attributes.recycle()

        // All four icons share these bounds; without an icon size each keeps its own.
        val rect = Rect(0, 0, boundsWidth, boundsHeight)
        for (index in 0..3) {
            val drawable = drawables[index] ?: continue
            val bounds = if (rect.isEmpty) Rect(drawable.bounds) else rect


            // A StateListDrawable is rebuilt state by state so that every child gets the bounds
            // and tint while keeping its own state set; other drawables are handled as one.
            when (drawable) {
                is android.graphics.drawable.StateListDrawable -> {
                    val stateCount = drawable.stateCount
                    val stateListDrawable = android.graphics.drawable.StateListDrawable()
                    for (i in 0 until stateCount) {
                        var childDrawable = drawable.getDrawable(i)?:continue
                        // Tints with the default text color unless icon_disableNightMode is true;
                        // wrap returns a drawable that DrawableCompat can tint.
                        if (!disableNightMode && isNightMode(this)) {
                            childDrawable = DrawableCompat.wrap(childDrawable)
                            DrawableCompat.setTint(childDrawable, textColors.defaultColor)
                        }
                        childDrawable.bounds = bounds
                        stateListDrawable.addState(drawable.getStateSet(i), childDrawable)
                    }
                    // The state shown takes the list's bounds.
                    stateListDrawable.bounds = bounds
                    drawables[index] = stateListDrawable
                }
                else -> {
                    var drawable1 = drawable
                    if (!disableNightMode && isNightMode(this)) {
                        drawable1 = DrawableCompat.wrap(drawable)
                        DrawableCompat.setTint(drawable1, textColors.defaultColor)
                    }
                    drawable1.bounds = bounds
                    drawables[index] = drawable1
                }
            }

        }
        // The replaced drawables take effect only once they are passed back to the view.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec

        // Only an EXACTLY spec is replaced by the scaled design size, so 300 px at pow 0.5
        // measures exactly 150; AT_MOST and UNSPECIFIED pass through unchanged.
        if (designWidth > 0) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            MeasureSpec.getSize(widthMeasureSpec)
            when (widthMode) {
                MeasureSpec.EXACTLY -> widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (designWidth * pow).toInt(),
                    MeasureSpec.EXACTLY
                )
            }
        }
        if (designHeight > 0) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            MeasureSpec.getSize(heightMeasureSpec)
            when (heightMode) {
                MeasureSpec.EXACTLY ->
                    heightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(
                            (designHeight * pow).toInt(),
                            MeasureSpec.EXACTLY
                        )
            }
        }

        // Margins are rebuilt from the unscaled design values on each measure, so repeated passes
        // give the same result; this applies only when the parent uses MarginLayoutParams.
        when (val layoutParams = layoutParams) {
            is ViewGroup.MarginLayoutParams -> {
                if (designMarginLeft != 0 || designMarginTop != 0 || designMarginRight != 0 || designMarginBottom != 0) {
                    layoutParams.setMargins(
                        (designMarginLeft * pow).toInt(),
                        (designMarginTop * pow).toInt(),
                        (designMarginRight * pow).toInt(),
                        (designMarginBottom * pow).toInt()
                    )
                    setLayoutParams(layoutParams)
                }
            }
        }
        // Padding works the same way; when all four design sides are 0, padding set elsewhere is
        // left alone.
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

    /**
     * Passing null clears the listener but leaves any movement method already set.
     */
    fun setOnHtmlClickListener(onHtmlClickListener: OnHtmlClickListener?) {
        mOnHtmlClickListener = onHtmlClickListener
        mOnHtmlClickListener?.let {
            movementMethod = MgLinkMovementMethod.getInstance()
        }
    }

    /**
     * The listener defaults to null, so calling setHtml without one drops an earlier listener. The
     * raw string goes to HtmlTagHandler so it can read ktag attributes.
     */
    fun setHtml(value: String, onHtmlClickListener: OnHtmlClickListener? = null) {
        setOnHtmlClickListener(onHtmlClickListener)
        text = Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT, null, HtmlTagHandler(value, this))

    }

    /**
     * Takes an unscaled pixel size: 20 at pow 1.5 sets 30 px.
     */
    fun setPixelationTextSize(textSize: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * pow)
    }

}
