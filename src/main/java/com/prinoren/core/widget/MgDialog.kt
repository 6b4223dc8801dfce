/*
 * Shows a non-cancellable two-button AlertDialog on the given activity. It keeps the dialog in a
 * static field so hideDialog can close it. A call from a background thread is reposted to the UI
 * thread through RunnableHandler.
 */
package com.prinoren.core.widget

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.prinoren.core.common.util.RunnableHandler

/**
 * A two-button message dialog on a plain Activity (the game activity is no FragmentActivity).
 * One dialog at a time; each button closes it before running its callback.
 */
object MgDialog {
    private var dialog: AlertDialog? = null

    /** false when the dialog could not be shown (e.g. the activity is finishing). */
    fun showDialog(
        activity: Activity,
        message: CharSequence,
        positiveText: CharSequence,
        positiveClicked: () -> Unit,
        negativeText: CharSequence,
        negativeClicked: () -> Unit,
    ): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            RunnableHandler.runOnUiThread {
                showDialog(activity, message, positiveText, positiveClicked, negativeText, negativeClicked)
            }
            // Answers true before the reposted call knows whether the dialog can be shown.
            return true
        }
        hideDialog()
        // A finishing or destroyed activity cannot host the dialog, so this returns false before
        // building one.
        if (activity.isFinishing || activity.isDestroyed) {
            return false
        }
        return try {
            // Not cancellable: back and outside taps do nothing, and only a button or hideDialog
            // closes it.
            dialog = AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText) { _, _ ->
                    hideDialog()
                    positiveClicked()
                }
                .setNegativeButton(negativeText) { _, _ ->
                    hideDialog()
                    negativeClicked()
                }
                .show()
            true
        } catch (e: Exception) {
            // show can throw, for instance a BadTokenException when the activity's window token is
            // no longer valid. The field is cleared so hideDialog has nothing stale to dismiss.
            e.printStackTrace()
            dialog = null
            false
        }
    }

    fun hideDialog() {
        RunnableHandler.runOnUiThread {
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dialog = null
        }
    }
}
