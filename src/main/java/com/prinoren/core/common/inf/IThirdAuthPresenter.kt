/*
 * Routes third-party sign-in requests to presenters registered by key, and keeps the last login
 * details. setUp registers a lazily built singleton for each entry of a string resource. The
 * companion reqAuth cancels the previous presenter, installs a fresh CompletableDeferred for the
 * chosen one, and suspends until the implementer passes a ThirdAuthResult to makeThirdAuthResult.
 * Last-login values go to SharedPreferences and the store-platform presenter, and reads prefer
 * that presenter.
 */
package com.prinoren.core.common.inf

import android.app.Activity
import androidx.fragment.app.Fragment
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface IThirdAuthPresenter {

    // 是否已经取消
    var isCancelled: Boolean

    var needOpenIdsTurbo: Boolean

    /**
     * makeThirdAuthResult keeps the latest result here as well as handing it to the waiting
     * request.
     */
    var authResult: ThirdAuthResult?

    fun getLastLoginInfo(key: String): String {
        return ""
    }

    fun setLastLoginInfo(map: Map<String, Any?>) {}

    /**
     * A CompletableDeferred completes only once, so a second call before the next request updates
     * authResult but leaves the waiter with the first result.
     */
    fun makeThirdAuthResult(thirdAuthResult: ThirdAuthResult) {
        authResult = thirdAuthResult
        authDeferred(this).complete(thirdAuthResult)
    }

    /* 在IO线程中获取授权结果 */
    suspend fun reqAuth(activity: Activity?, fragment: Fragment? = null): ThirdAuthResult {
        // Waits on the IO dispatcher for the result the implementer hands to makeThirdAuthResult.
        return withContext(Dispatchers.IO) { authDeferred(this@IThirdAuthPresenter).await() }
    }

    fun undoAuth(activity: Activity, fragment: Fragment? = null, callback: (() -> Unit)? = null)

    companion object {

        const val SP_KEY_LASTLOGINPLATFORMTYPE = "lastLoginPlatformType"
        const val SP_KEY_LASTLOGINEMAIL = "lastLoginEmail"
        const val SP_KEY_LASTLOGINPWD = "lastLoginPwd"
        const val SP_KEY_LASTLOGINPWDLENGHT = "lastLoginPwdLength"
        const val SP_KEY_LASTLOGINPLATFORMTOKEN = "lastLoginPlatformToken"
        const val SP_KEY_LASTLOGINTHIRDUID = "lastLoginThirdUId"
        const val SP_KEY_LASTLOGINPLATFORMUID = "lastLoginPlatformUid"
        const val SP_KEY_ISFIRSTLOGIN = "isFirstLogin"

        fun setUp() {
            ResourceUtil.findStringArrayByName("thirdAuthPresenters")?.forEach {
                // Each entry must hold a key and a class name separated by a comma; text after a
                // second comma is ignored, and a repeated key replaces the earlier entry.
                val params = it.split(",")
                val k = params[0].trim()
                val v = params[1].trim()
                // The class is loaded and its static getInstance called only when the value is
                // first read.
                THIRDAUTHPRESENTERS[k] = lazy {
                    val c = Class.forName(v)
                    c.getMethod("getInstance").invoke(c) as IThirdAuthPresenter
                }
            }
        }

        fun useLoginBox(platform: String?): Boolean {
            if (platform.isNullOrEmpty()) return false
            // True when a presenter is registered under the platform's name, which also builds it;
            // null or empty gives false.
            return THIRDAUTHPRESENTERS[PlatformDef.getPlatformDefByName(platform).platformName]?.value != null
        }

        fun getLastLoginInfo(key: String): String {
            val s = THIRDAUTHPRESENTERS[PlatformDef.STOREPLATFORM.platformName]?.value?.getLastLoginInfo(key) ?: ""
            if (s.isNotEmpty()) {
                return s
            }
            // Fallback when the store presenter is absent or returns empty: the platform type is
            // read as an Int and turned into text, and keys outside this list, such as the email,
            // give an empty string.
            when (key) {
                SP_KEY_LASTLOGINPLATFORMTYPE -> {
                    return SharedPreferencesUtils.getInt(key).toString()
                }
                SP_KEY_LASTLOGINPLATFORMTOKEN, SP_KEY_LASTLOGINPLATFORMUID, SP_KEY_LASTLOGINTHIRDUID -> {
                    return SharedPreferencesUtils.getString(key)
                }
                else -> return ""
            }
        }

        fun setLastLoginInfo(map: Map<String, Any?>) {
            SharedPreferencesUtils.setMap(map)
            THIRDAUTHPRESENTERS[PlatformDef.STOREPLATFORM.platformName]?.value?.setLastLoginInfo(map)
        }

        private var iPreThirdAuthPresenter: IThirdAuthPresenter? = null

        private val THIRDAUTHPRESENTERS = mutableMapOf<String, Lazy<IThirdAuthPresenter>>()

        private val AUTH_RESULTS = mutableMapOf<IThirdAuthPresenter, CompletableDeferred<ThirdAuthResult>>()

        // Returns the presenter's current deferred, creating one when absent, under the same lock
        // that reqAuth uses to replace it.
        private fun authDeferred(p: IThirdAuthPresenter) = synchronized(AUTH_RESULTS) { AUTH_RESULTS.getOrPut(p) { CompletableDeferred() } }

        suspend fun reqAuth(needOpenIdsTurbo: Boolean, tag: String?, activity: Activity?, fragment: Fragment? = null): ThirdAuthResult {
            // 取消上一次未完成的授权
            iPreThirdAuthPresenter?.isCancelled = true

            // The tag must be registered, or !! throws NullPointerException after the earlier
            // presenter was already marked cancelled.
            iPreThirdAuthPresenter = THIRDAUTHPRESENTERS[tag]!!.value
            iPreThirdAuthPresenter!!.isCancelled = false
            iPreThirdAuthPresenter!!.needOpenIdsTurbo = needOpenIdsTurbo
            // A wait that an earlier call still holds ends as cancelled.
            val presenter = iPreThirdAuthPresenter!!
            val wait = CompletableDeferred<ThirdAuthResult>()
            // put returns the previous deferred; completing it with CANCEL releases a caller still
            // suspended on it, and does nothing if it already completed.
            synchronized(AUTH_RESULTS) { AUTH_RESULTS.put(presenter, wait) }
                ?.complete(ThirdAuthResult(failCode = CommonStatusCode.CANCEL.code, failMsg = CommonStatusCode.CANCEL.des))

            // Suspends until makeThirdAuthResult completes the deferred installed just above.
            val result = presenter.reqAuth(activity, fragment)

            // Cleared only when reqAuth returns normally and no later request took its place; if
            // it throws, the reference stays set.
            if (iPreThirdAuthPresenter === presenter && authDeferred(presenter) === wait) iPreThirdAuthPresenter = null
            return result
        }

        fun undoAuth(tag: String, activity: Activity, fragment: Fragment? = null, callback: (() -> Unit)? = null) {
            THIRDAUTHPRESENTERS[tag]?.value?.undoAuth(activity, fragment, callback)
        }

    }
}
