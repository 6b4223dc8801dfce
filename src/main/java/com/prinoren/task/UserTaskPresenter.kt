/*
 * Turns each account action into one JSON POST to the SDK server. A public suspend function builds
 * a request body (LoginData, AccountData, RegisterData or BindPtData), whose device fields come
 * from BaseReqData, and hands it with a TaskConfig path to OkHttpUtil. The four login kinds share
 * login, and the calls whose answer carries only a status share op. Callers never get null back,
 * so they must check res.isSuccess before using any other field. No state is kept between calls.
 */
package com.prinoren.task

import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.expand.toMd5Pwd
import com.prinoren.core.common.inf.ThirdAuthResult
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.request.AccountData
import com.prinoren.task.bean.request.BaseReqData
import com.prinoren.task.bean.request.BindPtData
import com.prinoren.task.bean.request.LoginData
import com.prinoren.task.bean.request.RegisterData
import com.prinoren.task.bean.response.AreaResult
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.BindPtResult
import com.prinoren.task.bean.response.FindPwdResult
import com.prinoren.task.bean.response.LoginResult
import com.prinoren.task.bean.response.OpResult
import com.prinoren.task.constant.TaskConfig

/**
 * The account calls to the SDK server. Each returns the server's answer, or a FAIL_NORESPONE
 * result when there is none. Passwords go out as toMd5Pwd().
 */
object UserTaskPresenter {

    /**
     * Built fresh on every call, so no two returned results share one BaseResult instance.
     */
    private fun noResponse() = BaseResult(CommonStatusCode.FAIL_NORESPONE.code, CommonStatusCode.FAIL_NORESPONE.des)

    /**
     * All four login kinds come through here and differ only in the LoginData fields they set. On
     * no reply the LoginResult keeps its defaults (platformUId empty, authToken and platformToken
     * null), so nothing from it may be stored unless res.isSuccess.
     */
    private suspend fun login(data: LoginData): LoginResult {
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_LOGIN), data, LoginResult::class.java)
            ?: LoginResult(noResponse())
    }

    /**
     * Used by calls whose answer carries only res; path is one of the TaskConfig URL constants,
     * joined to the base address by buildBaseApiUrl.
     */
    private suspend fun op(path: String, data: BaseReqData): OpResult {
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(path), data, OpResult::class.java)
            ?: OpResult(noResponse())
    }

    /** Logs in with the saved platformToken of the last login. */
    suspend fun quickLogin(platformToken: String?): LoginResult {
        return login(LoginData().apply {
            loginType = PlatformDef.QUICK.platformId
            // Inside apply, the bare name means the parameter, so this. is needed to reach the
            // LoginData property; without it the line would try to reassign the parameter.
            this.platformToken = platformToken
        })
    }

    /** The guest account of this device (made on its first login). */
    suspend fun guestLogin(): LoginResult {
        return login(LoginData().apply { loginType = PlatformDef.GUEST.platformId })
    }

    /** Logs in with a third party's authorization (thirdUId + thirdToken). */
    suspend fun thirdLogin(platformId: Int, authResult: ThirdAuthResult): LoginResult {
        return login(LoginData().apply {
            // platformId is sent unchanged as loginType, so it must be the PlatformDef id that
            // matches the authorization in authResult.
            loginType = platformId
            thirdUId = authResult.thirdUId
            thirdToken = authResult.thirdToken
            openIds = authResult.openIds
        })
    }

    /** E-mail + password login; pwd may be the plain password or its saved MD5. */
    suspend fun ptLogin(email: String, pwd: String): LoginResult {
        return login(LoginData().apply {
            loginType = PlatformDef.PT.platformId
            this.email = email
            // Hashed here, so callers pass the password as they hold it and do not hash it first.
            password = pwd.toMd5Pwd()
        })
    }

    suspend fun register(registerData: RegisterData): LoginResult {
        // Overwrites the caller's password field with its toMd5Pwd() form before posting, so
        // afterwards the passed RegisterData no longer holds what the caller set.
        registerData.password = registerData.password.toMd5Pwd()
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_REGISTER), registerData, LoginResult::class.java)
            ?: LoginResult(noResponse())
    }

    /** Asks for a code by e-mail; type is EmailCodeType.type (what the code is for). */
    suspend fun sendEmailCode(email: String, type: Int): OpResult {
        return op(TaskConfig.URL_SENDEMAIL, AccountData().apply {
            this.email = email
            codeType = type
        })
    }

    /** Checks the find-password code; the answer's updatePassToken allows resetPwd. */
    suspend fun findPwd(email: String, code: String): FindPwdResult {
        val data = AccountData().apply {
            this.email = email
            verifyCode = code
        }
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_FINDPWD), data, FindPwdResult::class.java)
            ?: FindPwdResult(noResponse())
    }

    suspend fun resetPwd(email: String, resetPassToken: String, newPwd: String): OpResult {
        // resetPassToken is the updatePassToken from a successful findPwd; only the new password
        // is hashed.
        return op(TaskConfig.URL_RESETPWD, AccountData().apply {
            this.email = email
            updatePassToken = resetPassToken
            newPassword = newPwd.toMd5Pwd()
        })
    }

    suspend fun changePwd(platformUId: String, authToken: String?, oldPwd: String, newPwd: String): OpResult {
        // Both passwords go out in toMd5Pwd() form; authToken is sent as given, null included.
        return op(TaskConfig.URL_CHANGEPWD, AccountData().apply {
            this.platformUId = platformUId
            this.authToken = authToken
            password = oldPwd.toMd5Pwd()
            newPassword = newPwd.toMd5Pwd()
        })
    }

    /** Binds an e-mail and password to the logged-in account (upgrade). */
    suspend fun bindPt(bindPtData: BindPtData): BindPtResult {
        // As in register, the passed BindPtData's password is replaced by its hashed form before
        // posting, so the caller's object is changed.
        bindPtData.password = bindPtData.password.toMd5Pwd()
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_BINDPT), bindPtData, BindPtResult::class.java)
            ?: BindPtResult(noResponse())
    }

    /** Sends a code by SMS to +areaCode phone. */
    suspend fun sendSms(platformUId: String, authToken: String?, areaCode: String, phone: String): OpResult {
        return op(TaskConfig.URL_SENDSMS, AccountData().apply {
            this.platformUId = platformUId
            this.authToken = authToken
            this.areaCode = areaCode
            this.phone = phone
        })
    }

    /** Binds +areaCode phone to the account, with the SMS code sent to it. */
    suspend fun bindPhone(platformUId: String, authToken: String?, areaCode: String, phone: String, code: String): OpResult {
        return op(TaskConfig.URL_BINDPHONE, AccountData().apply {
            this.platformUId = platformUId
            this.authToken = authToken
            this.areaCode = areaCode
            this.phone = phone
            verifyCode = code
        })
    }

    /** The phone area list (in the app's language). */
    suspend fun getArea(authToken: String?): AreaResult {
        // Only authToken is set; the language and regions the list comes in are the BaseReqData
        // fields read when this body is built.
        val data = AccountData().apply { this.authToken = authToken }
        return OkHttpUtil.instance.postJsonData(TaskConfig.buildBaseApiUrl(TaskConfig.URL_GETAREA), data, AreaResult::class.java)
            ?: AreaResult(noResponse())
    }
}
