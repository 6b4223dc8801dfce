/*
 * Hook for a realname step after login. The class named in the realname_presenter resource is
 * created once by reflection, and the companion's realName hands it the login result and callback.
 * With no presenter configured, the callback runs immediately, so the caller continues without
 * waiting.
 */
package com.prinoren.task.inf

import android.text.TextUtils
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.task.bean.response.LoginResult

interface ISdkRealnamePresenter {

    fun realName(loginResult: LoginResult,realnameCallback:()->Unit)

    companion object {
        private val instance: ISdkRealnamePresenter? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val className = ResourceUtil.findStringByName("realname_presenter")
            if (TextUtils.isEmpty(className)) {
                null
            } else {
                ReflectUtil.getClassInstance(className) as ISdkRealnamePresenter?
            }
        }

        fun realName(loginResult: LoginResult,realnameCallback:()->Unit) {
            getInstance()?.realName(loginResult,realnameCallback) ?: realnameCallback()
        }

        @JvmName("findInstance") private fun getInstance() = instance
    }
}
