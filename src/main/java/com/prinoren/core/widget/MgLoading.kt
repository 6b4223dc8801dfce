/*
 * Keeps at most one spinner dialog on screen over an Activity. Both public calls post to the UI
 * thread through RunnableHandler, so the single dialog slot is only read and written there.
 * Showing always dismisses the previous dialog first.
 */
package com.prinoren.core.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import com.prinoren.core.common.util.RunnableHandler

/** A spinner over a plain Activity while the SDK works; one at a time. */
object MgLoading {
    private var dialog: Dialog? = null

    fun showLoading(activity: Activity) {
        RunnableHandler.runOnUiThread {
            // Clearing first means at most one dialog exists, even when the new one goes over a
            // different activity.
            hide()
            // A window cannot be added for a finishing or destroyed activity, so in that case
            // nothing is shown and the slot stays null.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            try {
                dialog = Dialog(activity).apply {
                    setContentView(ProgressBar(activity))
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    setCancelable(false)
                    show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dialog = null
            }
        }
    }

    fun hideLoading() {
        RunnableHandler.runOnUiThread { hide() }
    }

    private fun hide() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The slot is cleared even when dismiss threw, so the next hide never touches a stale
        // dialog.
        dialog = null
    }
}
