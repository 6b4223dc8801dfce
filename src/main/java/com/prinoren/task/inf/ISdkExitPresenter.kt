/*
 * Lets a host app supply its own exit dialog. The class named in the exit_presenter string
 * resource is created by reflection once and cached. The companion's showExitDialog forwards to
 * it, or returns false when none exists so the caller shows the default dialog.
 */
package com.prinoren.task.inf

import android.text.TextUtils
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil

interface ISdkExitPresenter {

    fun showExitDialog(exitCallback: (Int) -> Unit) {}

    companion object {
        private val instance: ISdkExitPresenter? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val className = ResourceUtil.findStringByName("exit_presenter")
            if (TextUtils.isEmpty(className)) {
                null
            } else {
                ReflectUtil.getClassInstance(className) as ISdkExitPresenter?
            }
        }

        /**
         * @return true 自定义退出框,false 默认退出框
         */
        fun showExitDialog(exitCallback: (Int) -> Unit): Boolean {
            getInstance()?.also {
                it.showExitDialog(exitCallback)
                return true
            }
            return false
        }

        @JvmName("findInstance") private fun getInstance() = instance
    }
}
