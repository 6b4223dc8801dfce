/*
 * Holds a lazily resolved reflective handle to the platform StateListDrawable's declared
 * getStateDrawable(int) method.
 */
package com.prinoren.core.ui.widget

import java.lang.reflect.Method

class StateListDrawable {
    companion object{
        // 反射获取 StateListDrawable 中各状态对应的 Drawable
        val getStateDrawableMethod:Method by lazy {
            android.graphics.drawable.StateListDrawable::class.java.getDeclaredMethod("getStateDrawable", Int::class.javaPrimitiveType)
        }
    }


}
