/*
 * Connects an external login SDK to the third-party auth flow. reqAuth closes the SDK UI, then
 * posts the SDK login to the UI thread. The login callback passes either the user's UID and token
 * or a failure to makeThirdAuthResult, and the interface default returns that result. undoAuth
 * logs out of the same SDK.
 */
package com.prinoren.starcore.login

import android.app.Activity
import androidx.fragment.app.Fragment
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.inf.ThirdAuthResult
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.ui.SdkUiPresenter
import com.fenrotec.QGManager
import com.fenrotec.callback.QGCallBack

class StarCoreLoginPresenter(
    override var needOpenIdsTurbo: Boolean = false,
    override var isCancelled: Boolean = false,
    override var authResult: ThirdAuthResult? = null
) : IThirdAuthPresenter, IGameLifecycle {
    companion object {
        /**
         * Built once on first access under a lock, so every caller shares one set of the three
         * state properties.
         */
        @JvmStatic
        val instance : StarCoreLoginPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StarCoreLoginPresenter() }
    }

    override suspend fun reqAuth(
        activity: Activity?,
        fragment: Fragment?
    ): ThirdAuthResult {
        SdkUiPresenter.instance.closeSdkUi()
        // The login is only posted here, and this method goes on at once; the outcome reaches
        // makeThirdAuthResult later through the callback.
        RunnableHandler.runOnUiThread {
            QGManager.login(activity, object : QGCallBack {
                override fun onSuccess() {
                    makeThirdAuthResult(
                        ThirdAuthResult(
                            QGManager.getUID(),
                            QGManager.getLoginToken()
                        )
                    )
                    // The floating view is shown only on success, after the result has been handed
                    // over.
                    QGManager.showFloat(true)
                }

                override fun onFailed(msg: String?) {
                    makeThirdAuthResult(
                        ThirdAuthResult(
                            failCode = 11001,
                            failMsg = msg ?: "login failed"
                        )
                    )
                }
            })
        }
        // The interface default waits for the result the callback above delivers.
        return super.reqAuth(activity, fragment)
    }
    override fun undoAuth(activity: Activity, fragment: Fragment?, callback: (() -> Unit)?) {
        QGManager.logout(activity)
        // The callback runs right after logout is called, on the calling thread, with no wait for
        // an SDK confirmation.
        callback?.invoke()
    }
}
