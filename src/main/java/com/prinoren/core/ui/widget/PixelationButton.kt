/*
 * A button that multiplies its resolved text size by countPow once, at construction. It also turns
 * off all-caps so the text shows as written.
 */
package com.prinoren.core.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton

/**
 * A button whose XML text size is in design px, scaled by countPow.
 */
class PixelationButton : AppCompatButton {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) :
            this(context, attrs, androidx.appcompat.R.attr.buttonStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        isAllCaps = false
        // textSize is already in screen px here. For example, 24 on a 1080-px short side becomes
        // 36.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * countPow(this))
    }
}
