/*
 * Loads an optional user-center presenter by reflection from the usercenter_presenter resource and
 * caches it on first use. The companion methods forward to it, or return fixed defaults when it is
 * absent.
 */
package com.prinoren.task.inf

import android.text.TextUtils
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil

interface ISdkUserCenterPresenter {

    fun isUserCenter(): Boolean {return false}

    fun userCenter(){}

    companion object {
        private val instance: ISdkUserCenterPresenter? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val className = ResourceUtil.findStringByName("usercenter_presenter")
            if (TextUtils.isEmpty(className)) {
                null
            } else {
                ReflectUtil.getClassInstance(className) as ISdkUserCenterPresenter?
            }
        }

        /**
         * Returns true when no presenter is configured; otherwise it returns the presenter's
         * answer, whose interface default is false.
         */
        fun isUserCenter():Boolean = getInstance()?.isUserCenter() ?: true

        /**
         * @return true 自定义usercenter,Party自行处理跳转逻辑;false 默认usercenter,Party仅提供页面
         */
        fun userCenter(): Boolean {
            getInstance()?.also {
                it.userCenter()
                return true
            }
            return false
        }

        //是否单独处理跳转逻辑
        fun isVipCenter():Boolean = getInstance()?.let { false } ?: true

        @JvmName("findInstance") private fun getInstance() = instance
    }
}
