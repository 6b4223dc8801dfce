/*
 * Runs the SDK UI's two login paths as suspend calls. Guest login goes straight to
 * UserTaskPresenter. Third-party login authorizes on the main thread first and answers a failed
 * authorization itself, without calling the server.
 */
package com.prinoren.ui

import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.task.UserTaskPresenter
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.LoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Guest login: the server finds or makes the account of this device.
 */
suspend fun SdkUiViewModel.guestLoginCoroutine(): LoginResult {
    return UserTaskPresenter.guestLogin()
}

/**
 * Third-party login: the platform's presenter authorizes first, then the server logs in with the
 * third-party id and token. A failed or cancelled authorization is the login result.
 */
suspend fun SdkUiViewModel.platformLoginCoroutine(platformDef: PlatformDef): LoginResult {
    val authResult = try {
        // The presenters start their sign-in UI, so authorization runs on the main thread.
        withContext(Dispatchers.Main) { IThirdAuthPresenter.reqAuth(false, platformDef.platformName, SdkUiActivity.sdkUiActivity) }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception from authorization becomes CANCEL, with the exception's message, or
        // CANCEL's description when there is none.
        return LoginResult(BaseResult(CommonStatusCode.CANCEL.code, e.message ?: CommonStatusCode.CANCEL.des))
    }
    if (authResult.failCode != 0 || authResult.thirdUId.isNullOrEmpty()) {
        // Example: failCode 3 returns code 3, while failCode 0 with an empty thirdUId returns
        // CANCEL's code; both carry failMsg.
        val code = if (authResult.failCode != 0) authResult.failCode else CommonStatusCode.CANCEL.code
        return LoginResult(BaseResult(code, authResult.failMsg))
    }
    return UserTaskPresenter.thirdLogin(platformDef.platformId, authResult)
}
