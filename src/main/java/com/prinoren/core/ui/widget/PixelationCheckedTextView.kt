/*
 * A checked text view that scales its size, margins, padding, line spacing, text size, drawable
 * padding and compound icon size by the factor pow, and renders its text as HTML with custom tags.
 * The constructor reads the design values from XML once in init. Text size, line spacing, drawable
 * padding and icon bounds are scaled there, while width, height, margins and padding are kept
 * unscaled in fields and applied during onMeasure. setHtml parses markup with a tag handler that
 * turns click, center and ktag elements into spans over the text between each opening and closing
 * tag. Click spans report to the listener stored by setOnHtmlClickListener.
 */
package com.prinoren.core.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.TextUtils
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.collection.ArrayMap

import com.prinoren.core.ui.R

import java.util.Locale
import java.util.regex.Pattern

import kotlin.LazyThreadSafetyMode

import org.xml.sax.XMLReader

/**
 * 自实现 TextView
 */
class PixelationCheckedTextView : AppCompatCheckedTextView {
    /**
     * Width and height are read with getLayoutDimension, so match_parent and wrap_content come in
     * as negative constants and only a positive size is scaled in onMeasure.
     */
    private var designHeight: Int = 0
    private var designWidth: Int = 0
    /**
     * Holds the four compound drawables (left, top, right, bottom) and is initialised only in
     * setUpCompoundDrawables, at the end of init.
     */
    private lateinit var drawables: Array<Drawable?>
    /**
     * Margins and paddings are kept as unscaled pixels read from XML; onMeasure multiplies them by
     * pow from these fields each time, so repeated measures don't compound the scaling.
     */
    private var designMargin: Int = 0
    private var designMarginLeft: Int = 0
    private var designMarginTop: Int = 0
    private var designMarginRight: Int = 0
    private var designMarginBottom: Int = 0
    private var designPadding: Int = 0
    private var designPaddingLeft: Int = 0
    private var designPaddingTop: Int = 0
    private var designPaddingRight: Int = 0
    private var designPaddingBottom: Int = 0
    private var designDrawablepadding: Int = 0
    private var designIconWidth: Int = 0
    private var designIconHeight: Int = 0
    /**
     * Scale factor from countPow, taken once in init; the design values read from XML are
     * multiplied by it before being applied.
     */
    private var pow = 0F
    /**
     * Read at click time by the spans built in setHtml, so replacing it later also changes what
     * already-built click spans report to.
     */
    private var mOnHtmlClickListener: OnHtmlClickListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        android.R.attr.textViewStyle
    )

    /**
     * init runs after the superclass constructor has applied the XML attributes, so textSize, text
     * and compoundDrawables already hold their XML values when it reads them.
     */
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int = android.R.attr.textViewStyle
    ) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        paint.isAntiAlias = true
        includeFontPadding = false
        offsetTopAndBottom(0)
        // pow must be set before any of the scaling below.
        pow = countPow(this)

        val styledAttributes =
            context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.lineSpacingExtra))

        val lineSpacingExtra =
            styledAttributes.getLayoutDimension(0, 0) // android:lineSpacingExtra
        styledAttributes.recycle()
        // Line spacing uses the unscaled textSize, because the text size is scaled only
        // afterwards. Example: with textSize 20px, pow 1.5 and no lineSpacingExtra, the extra is
        // 1.65×20×1.5 = 49.5px; with lineSpacingExtra 10 it is (10+20)×1.5 = 45px.
        if (lineSpacingExtra == 0) {
            setLineSpacing((1.65F * textSize) * pow, 0F)
        } else {
            setLineSpacing((lineSpacingExtra + textSize) * pow, 0F)
        }
        // setPixelationTextSize expects an unscaled size, so it is given the XML value here and
        // scales it by pow.
        setPixelationTextSize(textSize)

        // toString drops any spans from the XML text, and the plain string is reparsed as HTML
        // with no listener, so click tags from XML report only once a listener is set later.
        if (!TextUtils.isEmpty(text)) {
            setHtml(text.toString())
        }

        val sizeAttributes = context.obtainStyledAttributes(
            attrs, intArrayOf(
                android.R.attr.layout_width,
                android.R.attr.layout_height,
            )
        )
        designWidth = sizeAttributes.getLayoutDimension(0, 0)
        designHeight = sizeAttributes.getLayoutDimension(1, 0)
        sizeAttributes.recycle()

        val spacingAttributes = context.obtainStyledAttributes(
            attrs, intArrayOf(
                android.R.attr.padding,
                android.R.attr.paddingLeft,
                android.R.attr.paddingTop,
                android.R.attr.paddingRight,
                android.R.attr.paddingBottom,
                android.R.attr.layout_margin,
                android.R.attr.layout_marginLeft,
                android.R.attr.layout_marginTop,
                android.R.attr.layout_marginRight,
                android.R.attr.layout_marginBottom,
            )
        )

        // The padding shorthand fills all four sides first, then each side given on its own
        // overrides it. Example: padding=8px and paddingLeft=4px give left 4 and top, right and
        // bottom 8.
        designPaddingLeft = spacingAttributes.getDimensionPixelSize(0, 0)
        designPaddingTop = designPaddingLeft
        designPaddingRight = designPaddingTop
        designPaddingBottom = designPaddingRight
        designPadding = designPaddingBottom

        if (spacingAttributes.hasValue(1))
            designPaddingLeft = spacingAttributes.getDimensionPixelSize(1, 0)
        if (spacingAttributes.hasValue(2))
            designPaddingTop = spacingAttributes.getDimensionPixelSize(2, 0)
        if (spacingAttributes.hasValue(3))
            designPaddingRight = spacingAttributes.getDimensionPixelSize(3, 0)
        if (spacingAttributes.hasValue(4))
            designPaddingBottom = spacingAttributes.getDimensionPixelSize(4, 0)

        // margin
        designMarginLeft = spacingAttributes.getDimensionPixelSize(5, 0)
        designMarginTop = designMarginLeft
        designMarginRight = designMarginTop
        designMarginBottom = designMarginRight
        designMargin = designMarginBottom
        // Margins follow the same shorthand-then-side rule as padding.
        if (spacingAttributes.hasValue(6))
            designMarginLeft = spacingAttributes.getDimensionPixelSize(6, 0)
        if (spacingAttributes.hasValue(7))
            designMarginTop = spacingAttributes.getDimensionPixelSize(7, 0)
        if (spacingAttributes.hasValue(8))
            designMarginRight = spacingAttributes.getDimensionPixelSize(8, 0)
        if (spacingAttributes.hasValue(9))
            designMarginBottom = spacingAttributes.getDimensionPixelSize(9, 0)

        spacingAttributes.recycle()

        setUpCompoundDrawables(context, attrs)
    }

    private fun setUpCompoundDrawables(context: Context, attrs: AttributeSet?) {
        this.drawables = compoundDrawables
        var styledAttributes =
            context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.drawablePadding))
        // drawablePadding is read in pixels, and only a positive value replaces the framework's
        // padding, scaled by pow.
        this.designDrawablepadding = styledAttributes.getDimensionPixelSize(0, 0)
        styledAttributes.recycle()
        if (this.designDrawablepadding > 0) {
            compoundDrawablePadding = (this.designDrawablepadding * pow).toInt()
        }
        styledAttributes = context.obtainStyledAttributes(
            attrs,
            intArrayOf(
                R.attr.icon_width,
                R.attr.icon_height
            )
        )
        // getInt reads icon_width and icon_height as plain integers, not dimensions; each positive
        // one is then multiplied by pow.
        this.designIconWidth = styledAttributes.getInt(0, 0)
        this.designIconHeight = styledAttributes.getInt(1, 0)
        styledAttributes.recycle()
        val iw = if (this.designIconWidth > 0) (this.designIconWidth * pow).toInt() else 0
        val ih = if (this.designIconHeight > 0) (this.designIconHeight * pow).toInt() else 0
        val targetIw: Int
        val targetIh: Int
        // If only one icon side is set, the icon is square. For example, icon_width=24 with pow 2
        // gives 48×48. If neither is set, the drawables keep their own bounds.
        if (iw == 0) {
            targetIw = ih
            targetIh = ih
        } else if (ih == 0) {
            targetIw = iw
            targetIh = iw
        } else {
            targetIw = iw
            targetIh = ih
        }
        // One Rect becomes the bounds of every present drawable, and only when a target size was
        // found; null slots are skipped by the safe call.
        val bounds = Rect(0, 0, targetIw, targetIh)
        for (i in 0 until 4) {
            val drawable = drawables[i]
            if (targetIw > 0) drawable?.bounds = bounds
        }
        // setCompoundDrawables uses each drawable's current bounds, so the size set above takes
        // effect.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
    }

    /**
     * Width and height are replaced only when the parent passes EXACTLY and XML gave a positive
     * size. Example: layout_width 200px with pow 0.5 measures as exactly 100px, while a
     * wrap_content width is left to the superclass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec
        if (designWidth > 0) {
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            MeasureSpec.getSize(widthMeasureSpec)
            if (widthMode == MeasureSpec.EXACTLY) {
                newWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec((designWidth * pow).toInt(), MeasureSpec.EXACTLY)
            }
        }
        if (designHeight > 0) {
            val heightMode = MeasureSpec.getMode(heightMeasureSpec)
            MeasureSpec.getSize(heightMeasureSpec)
            if (heightMode == MeasureSpec.EXACTLY) {
                newHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec((designHeight * pow).toInt(), MeasureSpec.EXACTLY)
            }
        }
        // Margins are written into the layout params from the unscaled fields, so each pass gives
        // the same result. Reassigning layoutParams makes the view request layout, so the parent
        // reads the new margins on its next pass.
        if ((designMarginLeft != 0 || designMarginTop != 0 || designMarginRight != 0 || designMarginBottom != 0) && layoutParams is ViewGroup.MarginLayoutParams) {
            val margin: ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
            margin.setMargins(
                (designMarginLeft * pow).toInt(),
                (designMarginTop * pow).toInt(),
                (designMarginRight * pow).toInt(),
                (designMarginBottom * pow).toInt()
            )
            layoutParams = margin
        }
        // Padding is set before super.onMeasure, so text measurement already uses the scaled
        // insets. When all four are zero, the padding the view already has is kept.
        if (designPaddingLeft != 0 || designPaddingTop != 0 || designPaddingRight != 0 || designPaddingBottom != 0) {
            setPadding(
                (designPaddingLeft * pow).toInt(),
                (designPaddingTop * pow).toInt(),
                (designPaddingRight * pow).toInt(),
                (designPaddingBottom * pow).toInt()
            )
        }
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    /**
     * Only a non-null listener installs the movement method; passing null clears the stored
     * listener but leaves the movement method as it is.
     */
    fun setOnHtmlClickListener(onHtmlClickListener: OnHtmlClickListener?) {
        mOnHtmlClickListener = onHtmlClickListener
        if (onHtmlClickListener != null) {
            movementMethod = MgLinkMovementMethod.getInstance()
        }
    }

    /**
     * Each call replaces the listener, so calling setHtml without one drops a listener set before.
     * Html.fromHtml passes tags it does not handle to the TagHandler as opening and closing calls
     * while the text is built, so editable.length marks where each element starts and ends.
     */
    fun setHtml(html: String, onHtmlClickListener: OnHtmlClickListener? = null) {
        setOnHtmlClickListener(onHtmlClickListener)
        this.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT,
            null, object : Html.TagHandler {
                // Character offsets in the editable of the latest click, center or ktag opening
                // and of the current closing.
                var startTag = 0
                var endTag = 0
                // Queue of ktag attribute maps in source order. Each closing ktag consumes the
                // head, so the Nth closing gets the Nth opening's attributes, and a null entry
                // means all defaults.
                val ktagsAttributes: MutableList<Map<String, String>?> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { mutableListOf() }

                override fun handleTag(
                    opening: Boolean, tag: String, editable: Editable, xmlReader: XMLReader
                ) {
                    // The html and body wrappers carry no span and are skipped.
                    if (tag.lowercase(Locale.getDefault()) == "html") return
                    if (tag.lowercase(Locale.getDefault()) == "body") return

                    if (opening) {
                        // Each click, center or ktag opening moves startTag, and each closing
                        // handler spans from the most recent one, so these elements don't nest.
                        val name = tag.lowercase(Locale.getDefault())
                        if (name.startsWith("click") || name == "center" || name.startsWith("ktag")) startTag = editable.length
                        // The handler receives no attributes, so they are read from the raw html
                        // string, which happens at a ktag opening when the queue is empty.
                        if (tag.lowercase(Locale.getDefault()).startsWith("ktag")) {
                            if (ktagsAttributes.isEmpty()) {
                                parseKtagAttributes()
                            }

                        }
                    } else {
                        when {
                            tag.lowercase(Locale.getDefault()).startsWith("click") -> handleClickTag(tag,
                                editable)

                            tag.lowercase(Locale.getDefault()) == "center" -> handleCenterTag(editable)

                            tag.lowercase(Locale.getDefault()).startsWith("ktag") -> handleKtagTag(tag,
                                editable)
                        }
                    }
                }

                // Scans the whole html string for ktag openings and appends one queue entry per
                // match, in the order they appear.
                private fun parseKtagAttributes() {
                    val pattern = Pattern.compile("<ktag(.+?)>")
                    val matcher = pattern.matcher(html)
                    while (matcher.find()) {
                        if (matcher.groupCount() == 1) {
                            if (!matcher.group(1)!!.isBlank()) {
                                val map = ArrayMap<String, String>()
                                ktagsAttributes.add(map)

                                // Each attribute is name=value, and the value runs up to the next
                                // space. For example, "kBgColor=#333333 kStyle=1" gives
                                // {kBgColor=#333333, kStyle=1}. Quotes around a value are dropped.
                                val attPattern = Pattern.compile("([\\w]+?)=(?<grp1>[^ ]+)")
                                val attMatcher = attPattern.matcher(matcher.group(1))
                                while (attMatcher.find()) {
                                    if (attMatcher.groupCount() == 2) {
                                        map[attMatcher.group(1)] = attMatcher.group(2).trim('"', '\'')
                                    }
                                }
                            } else {
                                // A ktag with blank attributes takes the defaults.
                                ktagsAttributes.add(null)
                            }
                        } else {
                            ktagsAttributes.add(null)
                        }
                    }
                }

                // The AlignmentSpan is given as a lambda returning center alignment, and it covers
                // the text from the latest opening to the current end.
                private fun handleCenterTag(editable: Editable) {
                    endTag = editable.length
                    editable.setSpan(AlignmentSpan {
                        Layout.Alignment.ALIGN_CENTER
                    }, startTag, endTag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                // The flag is the part after a single underscore in the tag name. Example:
                // click_buy gives "buy", while click, or click_a_b which splits into three parts,
                // gives "". The span's text is the text the element enclosed.
                private fun handleClickTag(tag: String, editable: Editable) {
                    endTag = editable.length
                    val str: String = editable.subSequence(startTag, endTag).toString()
                    val arr = tag.split("_")
                    val flag = if (arr.size == 2) arr[1] else ""
                    editable.setSpan(
                        object : HtmlClickableSpan(flag, str) {
                            override fun onClick(view: View, flag: String?, text: String) {
                                mOnHtmlClickListener?.onHtmlClick(flag, text)
                            }
                        }, startTag, endTag,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                private fun handleKtagTag(tag: String, editable: Editable) {
                    endTag = editable.length
                    val ktag = ktagsAttributes.removeAt(0)
                    val bgColor: String
                    val fgColor: String
                    val style: String
                    // Each missing key falls back to its default color or style.
                    if (ktag != null) {
                        bgColor = if (ktag.containsKey("kBgColor")) {
                            ktag["kBgColor"]!!
                        } else {
                            "#666666" // default background color
                        }
                        fgColor = if (ktag.containsKey("kFgColor")) {
                            ktag["kFgColor"]!!
                        } else {
                            "#ff0000" // default foreground color
                        }
                        style = if (ktag.containsKey("kStyle")) {
                            ktag["kStyle"]!!
                        } else {
                            "0" // default style
                        }
                    } else {
                        bgColor = "#666666" // default background color
                        fgColor = "#ff0000" // default foreground color
                        style = "0" // default style
                    }

                    // Color.parseColor throws IllegalArgumentException for an unrecognised color,
                    // and toInt throws NumberFormatException for a non-numeric kStyle, so a bad
                    // attribute value aborts the whole setHtml call.
                    editable.setSpan(
                        RadiusBgSpan(
                            Color.parseColor(bgColor),
                            Color.parseColor(fgColor),
                            this@PixelationCheckedTextView,
                            style.toInt()
                        ), startTag, endTag,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            })
    }

    /**
     * The size is taken as unscaled pixels and set in px units with no density conversion.
     * Example: 28 with pow 1.5 gives 42px.
     */
    fun setPixelationTextSize(size: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * pow)
    }

    /**
     * Receives the flag taken from the click tag's name and the text the element enclosed.
     */
    interface OnHtmlClickListener {
        fun onHtmlClick(flag: String?, text: String?)
    }

    /**
     * Bridges the framework's onClick(View) to a three-argument form carrying the flag and text
     * stored when the span was built.
     */
    abstract class HtmlClickableSpan(var flag: String?, var text: String) : ClickableSpan() {
        override fun onClick(view: View) {
            onClick(view, flag, text)
        }

        abstract fun onClick(view: View, flag: String?, text: String)
    }
}
