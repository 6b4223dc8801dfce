/*
 * Posts a long Toast to the UI thread from any caller. It prefers the application context, so the
 * toast holds no activity.
 */
package com.prinoren.core.widget

import android.content.Context
import android.widget.Toast
import com.prinoren.core.common.util.RunnableHandler

object MgToast {
    /** A long toast, shown on the main thread. */
    @JvmStatic
    fun showLongTimeToast(context: Context, msg: String) {
        RunnableHandler.runOnUiThread {
            Toast.makeText(context.applicationContext ?: context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
