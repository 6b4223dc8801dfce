/*
 * Thin wrappers over android.util.Log at the debug, verbose and error levels; each checks the log
 * flag on every call, and a null message is written as the text null.
 */
package com.prinoren.core.common.util

import android.util.Log

/** The SDK's log (tag "MgLog"); silent unless DebugUtils has logging on. */
object MgLog {
    private const val TAG = "MgLog"

    @JvmStatic
    fun d(msg: String?) {
        if (DebugUtils.getInstance().isLogEnable) Log.d(TAG, msg ?: "null")
    }

    @JvmStatic
    fun v(msg: String?) {
        if (DebugUtils.getInstance().isLogEnable) Log.v(TAG, msg ?: "null")
    }

    @JvmStatic
    fun e(msg: String?) {
        if (DebugUtils.getInstance().isLogEnable) Log.e(TAG, msg ?: "null")
    }
}
