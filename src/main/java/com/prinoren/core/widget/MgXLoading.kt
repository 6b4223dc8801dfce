/*
 * Shows a loading fragment with optional tip text after first hiding any earlier one. Both showing
 * and hiding are posted through RunnableHandler.runOnUiThread, and isShowing reads
 * MgLoadingXFragment.lyLoadingXFragment.
 */
package com.prinoren.core.widget

import androidx.fragment.app.FragmentActivity
import com.prinoren.core.common.util.RunnableHandler

object MgXLoading {

    fun showLoading(activity: FragmentActivity, loadingTips: CharSequence? = null) {
        MgXLoading.hideLoading()
        RunnableHandler.runOnUiThread {
            try {
                val fragment = MgLoadingXFragment()
                fragment.loadingView.setContentText(loadingTips)
                fragment.isCancelable = true
                fragment.show(activity.supportFragmentManager, "loadingXDialog")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun hideLoading() {
        RunnableHandler.runOnUiThread {
            MgLoadingXFragment.lyLoadingXFragment?.dismissAllowingStateLoss()
        }
    }

    fun isShowing(): Boolean {
        return MgLoadingXFragment.lyLoadingXFragment != null
    }

}
