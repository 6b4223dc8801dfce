/*
 * Shows one confirm dialog built from MgDialogXFragment at a time. Each call hides any earlier
 * dialog first. Calls made off the main looper re-enter showDialog through
 * RunnableHandler.runOnUiThread. On the main thread the fragment gets its title, message and
 * buttons and is shown under the tag "MgXDialog". Each button hides the dialog before running its
 * callback, and isShowing reads MgDialogXFragment.lyDialogXFragment.
 */
package com.prinoren.core.widget

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.prinoren.core.common.util.RunnableHandler

object MgXDialog {


    fun showDialog(
        activity: FragmentActivity,
        messenge: CharSequence,
        positiveText: CharSequence,
        positiveClicked: () -> Unit,
        negativeText: CharSequence?,
        negativeClicked: (() -> Unit)? = null,
        title: CharSequence? = null
    ): Boolean {
        // From a background thread, true only means the call was queued, since a failure in the
        // re-run cannot be reported back.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            RunnableHandler.runOnUiThread {
                showDialog(
                    activity,
                    messenge,
                    positiveText,
                    positiveClicked,
                    negativeText,
                    negativeClicked,
                    title
                )
            }
            return true
        }
        MgXDialog.hideDialog()
        try {
            val dialogFragment = MgDialogXFragment()
            dialogFragment.setTitle(title)
            dialogFragment.setMessenge(messenge)
            dialogFragment.setPositiveButton(positiveText) {
                MgXDialog.hideDialog()
                positiveClicked()
            }
            // With a null negativeText no negative button is set, so a given negativeClicked is
            // never called.
            if (negativeText != null) {
                dialogFragment.setNegativeButton(negativeText) {
                    MgXDialog.hideDialog()
                    negativeClicked?.invoke()
                }
            }
            dialogFragment.show(activity.supportFragmentManager, "MgXDialog")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * dismissAllowingStateLoss lets the dismissal run even after the activity has saved its state.
     */
    fun hideDialog() {
        RunnableHandler.runOnUiThread {
            MgDialogXFragment.lyDialogXFragment?.dismissAllowingStateLoss()
        }
    }

    fun isShowing(): Boolean {
        return MgDialogXFragment.lyDialogXFragment != null
    }
}
