/*
 * Opens the SDK's screens (login, user center, notices, web pages, agreement, account
 * cancellation) by starting an intent that carries a page tag, and keeps the callbacks that those
 * screens later trigger through this presenter's internal methods. Login state is read from
 * CommonDataDepot live data, and saved quick-login data goes through IThirdAuthPresenter and
 * SharedPreferencesUtils. Login-style flows store their callback first, then open the UI. On
 * finish, onLogin or userLoginCancel closes the UI and posts the stored callback after a short
 * delay. One shared instance is handed out by the companion object, so every caller shares the
 * callback fields.
 */
package com.prinoren.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.ui.widget.webview.WebDialog
import com.prinoren.core.widget.MgDialog
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.MgXLoading
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.LoginResult
import com.prinoren.task.inf.ISdkExitPresenter
import com.prinoren.task.inf.ISdkUserCenterPresenter
import com.prinoren.ui.presenter.ISdkUiPresenter
import com.prinoren.ui.widget.LoginSuccessTips
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale
import kotlin.text.Charsets

class SdkUiPresenter : ISdkUiPresenter {

    /**
     * Set on each login call and read by doLoginCallback, so only the most recent caller is
     * notified.
     */
    var loginCallback: ((LoginResult) -> Unit)? = null
    var logoutCallback: (() -> Unit)? = null
    /**
     * Stored only when the agreement page is actually opened; nothing in this class invokes it.
     */
    var agreementCallback: (() -> Unit)? = null
    var selectCallback: ((Int) -> Unit)? = null

    /**
     * The static reference is nulled before finish(), so a second call finds no activity and only
     * hides the loading indicator.
     */
    fun closeSdkUi() {
        MgXLoading.hideLoading()
        SdkUiActivity.sdkUiActivity?.run {
            SdkUiActivity.sdkUiActivity = null
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Extras from data are added after the page key, so a bundle holding KEY_ACTIVITY_PAGE would
     * replace the page tag. SINGLE_TOP makes Android reuse the target activity when it is already
     * on top instead of stacking another copy. The zero transitions suppress the open animation.
     */
    private fun openUI(page: String, data: Bundle? = null) {
        val intent = Intent()
        intent.setPackage(ContextUtil.getCurrentActivity().packageName)
        intent.action = "com.prinoren.action.login"
        intent.putExtra("KEY_ACTIVITY_PAGE", page)
        data?.run { intent.putExtras(this) }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        ContextUtil.getCurrentActivity().startActivity(intent)
        ContextUtil.getCurrentActivity().overridePendingTransition(0, 0)
    }

    /**
     * Reports cancellation with the CANCEL status code and message, following the same
     * close-then-callback order as onLogin.
     */
    internal fun userLoginCancel() {
        val result = LoginResult(BaseResult(CommonStatusCode.CANCEL.code, CommonStatusCode.CANCEL.des))
        closeSdkUi()
        doLoginCallback(result)
    }

    override fun login(loginCallback: (LoginResult) -> Unit) {
        // When called off the main thread, it re-posts itself to the UI thread and returns, so the
        // callback field and startActivity are only touched on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            RunnableHandler.runOnUiThread { login(loginCallback) }
            return
        }
        this.loginCallback = loginCallback
        // A non-empty saved platform token selects the quick-login page. After clearQuickLoginData
        // the token is null, so the home page opens instead.
        val hasLogin = !TextUtils.isEmpty(IThirdAuthPresenter.getLastLoginInfo("lastLoginPlatformToken"))
        if (hasLogin) {
            openUI("TAG_PAGE_LOGIN_QUICK")
        } else {
            openUI("TAG_PAGE_LOGIN_HOME")
        }
    }

    override fun logoutCallback(logoutCallback: () -> Unit) {
        this.logoutCallback = logoutCallback
    }

    internal fun onLogin(loginResult: LoginResult) {
        closeSdkUi()
        doLoginCallback(loginResult)
    }

    /**
     * Runs 360 ms later; if no login callback is registered, neither the success tip nor any
     * callback happens. On success the platform picks a drawable. LD, NOWGG, MUMU and any unlisted
     * platform give 0, which skips the tip but still invokes the callback.
     */
    private fun doLoginCallback(loginResult: LoginResult) {
        RunnableHandler.postDelayed({
            loginCallback?.run {
                if (loginResult.res.isSuccess()) {
                    val platformDef = PlatformDef.getPlatformDefById(loginResult.platformId)
                    val iconId = when (platformDef) {
                        PlatformDef.PT -> ResourceUtil.findDrawableIdByName("icon_login_platform")
                        PlatformDef.GUEST -> ResourceUtil.findDrawableIdByName("icon_login_guest")
                        PlatformDef.FB -> ResourceUtil.findDrawableIdByName("icon_login_facebook")
                        PlatformDef.GP -> ResourceUtil.findDrawableIdByName("icon_login_google")
                        PlatformDef.HUAWEI -> ResourceUtil.findDrawableIdByName("icon_login_huawei")
                        PlatformDef.OPPO -> ResourceUtil.findDrawableIdByName("icon_login_oppo")
                        PlatformDef.QOO -> ResourceUtil.findDrawableIdByName("icon_login_qoo")
                        PlatformDef.LD, PlatformDef.NOWGG, PlatformDef.MUMU,
                        -> 0
                        PlatformDef.NAVER -> ResourceUtil.findDrawableIdByName("icon_login_naver")
                        else -> 0
                    }
                    if (iconId != 0) {
                        // The tip string is tips_login_success formatted with the string resource
                        // named "nickname_" plus the platform's name in lowercase.
                        val tips =
                            String.format(
                                ResourceUtil.findStringByName("tips_login_success"),
                                ResourceUtil.findStringByName(
                                    "nickname_" + platformDef.platformName.lowercase(Locale.getDefault())
                                )
                            )
                        // The tip is shown over the game activity only once it is initialized;
                        // otherwise it is dropped silently.
                        if (ContextUtil.isGameActivityInitialized()) {
                            LoginSuccessTips(ContextUtil.getGameActivity()).show(ContextUtil.getGameActivity(), iconId, tips)
                        }
                    }
                }
                invoke(loginResult)
            }
        }, 360)
    }

    override fun logout() {
        // Does nothing when no login result is held.
        CommonDataDepot.getLoginResultLiveData().value ?: return
        // Must run before clearQuickLoginData, because it reads lastLoginPlatformType, which that
        // method nulls.
        undoThirdAuth()
        clearQuickLoginData()
        closeSdkUi()
        // postValue publishes asynchronously, so a read of these live data values right after
        // logout may still see the old values.
        CommonDataDepot.getLoginResultLiveData().postValue(null)
        CommonDataDepot.getRoleInfoLiveData().postValue(null)
    }

    internal fun undoThirdAuth() {
        // The stored type must parse as an Int; toInt throws on an empty or non-numeric value.
        val type =
            IThirdAuthPresenter.getLastLoginInfo("lastLoginPlatformType").toInt()
        val def = PlatformDef.getPlatformDefById(type)
        // Only third-party platforms are de-authorized. UNDEFINED, PT and GUEST go straight to the
        // delayed logout callback. Either path fires logoutCallback 300 ms after its trigger.
        if (def != PlatformDef.UNDEFINED && def != PlatformDef.PT && def != PlatformDef.GUEST) {
            IThirdAuthPresenter.undoAuth(def.platformName, ContextUtil.getCurrentActivity(), null) {
                MgLog.d("登出")
                RunnableHandler.postDelayed({
                    logoutCallback?.invoke()
                }, 300)
            }
        } else {
            RunnableHandler.postDelayed({
                logoutCallback?.invoke()
            }, 300)
        }
    }

    /**
     * Keeps the email but nulls both password keys, so only the remembered password is forgotten.
     */
    internal fun clearSavedPwd(lastLoginEmail: String) {
        val map = ArrayMap<String, String?>()
        map["lastLoginEmail"] = lastLoginEmail
        map["lastLoginPwdLength"] = null
        map["lastLoginPwd"] = null
        SharedPreferencesUtils.setMap(map)
    }

    fun clearQuickLoginData() {
        val map = ArrayMap<String, String?>()
        map["lastLoginPlatformUid"] = null
        map["lastLoginPlatformToken"] = null
        map["lastLoginPlatformType"] = null
        map["lastLoginThirdUId"] = null
        IThirdAuthPresenter.setLastLoginInfo(map)
    }

    override fun userCenter() {
        // An external user-center handler gets the first chance; a true result means it handled
        // the request and no built-in page opens.
        if (ISdkUserCenterPresenter.userCenter()) {
            return
        }

        if (CommonDataDepot.getLoginResultLiveData().value == null) {
            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), "Please login first!")
            return
        }
        openUI("TAG_PAGE_USERCENTER")
    }

    override fun floatCenter() {
        // Consults the same external user-center hook as userCenter, so a handler that claims it
        // also suppresses the float page.
        if (ISdkUserCenterPresenter.userCenter()) {
            return
        }

        if (CommonDataDepot.getLoginResultLiveData().value == null) {
            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), "Please login first!")
            return
        }
        openUI("TAG_PAGE_FLOAT")
    }

    override fun showExitDialog(exitCallback: (Int) -> Unit) {
        // An external exit handler takes priority. Otherwise the dialog is built on the UI thread.
        if (ISdkExitPresenter.showExitDialog(exitCallback)) {
            return
        }
        RunnableHandler.runOnUiThread {
            // An open WebDialog is closed instead, and exitCallback is not called in that case.
            if (WebDialog.isShowing()) {
                WebDialog.close()
            } else {
                MgDialog.showDialog(
                    ContextUtil.getCurrentActivity(),
                    ResourceUtil.findStringByName("tips_exit"),
                    ResourceUtil.findStringByName("tips_exit_ok"),
                    {
                        // The confirm button reports 0, and cancel reports -1.
                        exitCallback(0)
                    },
                    ResourceUtil.findStringByName("tips_exit_cancel"),
                    {
                        exitCallback(-1)
                    }
                )
            }
        }
    }

    /**
     * Unlike userCenter, no external hook is consulted here, only the login check.
     */
    override fun vipCenter() {
        if (CommonDataDepot.getLoginResultLiveData().value == null) {
            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), "Please login first!")
            return
        }
        openUI("TAG_PAGE_VIPCENTER")
    }

    override fun showAgreement(agreementCallback: () -> Unit) {
        // The flag defaults to true. The agreement page opens only if the Privacy.txt asset has
        // text. With an empty asset, the flag is cleared and the callback runs at once. When the
        // page is shown, this method leaves the flag set.
        if (SharedPreferencesUtils.getBoolean("isFirstLogin", true) == true) {
            val agreementText = ResourceUtil.getStringFromAssets("Privacy", "txt")
            if (!TextUtils.isEmpty(agreementText)) {
                this.agreementCallback = agreementCallback
                openUI("TAG_PAGE_AGREEMENT")
            } else {
                SharedPreferencesUtils.setBoolean("isFirstLogin", false)
                agreementCallback()
            }
        } else {
            agreementCallback()
        }
    }

    override fun bindAccountFromPayment() {
        val bundle = Bundle()
        bundle.putBoolean("isFromPayment", true)
        openUI("TAG_PAGE_BINDPT", bundle)
    }

    override fun showNotice() {
        // Returns silently when config or its popup address is absent.
        val configInfo = CommonDataDepot.getConfigLiveData().value ?: return
        val url = configInfo.gamePopAddress ?: return
        val bundle = Bundle()
        val orientation: Int = ContextUtil.getCurrentActivity().resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bundle.putString("url", url + "vertical")
        } else {
            bundle.putString("url", url + "horizontal")
        }
        openUI("TAG_PAGE_NOTICE", bundle)
    }

    override fun showCancelUser() {
        if (CommonDataDepot.getLoginResultLiveData().value == null) {
            MgToast.showLongTimeToast(ContextUtil.getCurrentActivity(), "Please login first!")
            return
        }
        val params: MutableMap<String, Any?> = HashMap()
        params["gameId"] = BasicInfo.getInstance().gameId
        params["channelId"] = BasicInfo.getInstance().channelId
        params["channelIdSecond"] = BasicInfo.getInstance().channelIdSecond
        params["sdkVersion"] = BasicInfo.getInstance().sdkVersion
        params["terminal"] = BasicInfo.getInstance().terminal
        params["manufacturer"] = BasicInfo.getInstance().manufacturer
        params["model"] = BasicInfo.getInstance().model
        params["adjustAdId"] = BasicInfo.getInstance().adjustAdId
        params["versionName"] = BasicInfo.getInstance().versionName
        params["packageName"] = BasicInfo.getInstance().packageName
        params["language"] = BasicInfo.getInstance().language
        params["regions"] = BasicInfo.getInstance().regions

        // These three reads repeat the lookup checked at the top of the method.
        params["platformUId"] = CommonDataDepot.getLoginResultLiveData().value!!.platformUId
        params["platformToken"] = CommonDataDepot.getLoginResultLiveData().value!!.platformToken
        params["authToken"] = CommonDataDepot.getLoginResultLiveData().value!!.authToken

        // Server and role fields are added only when role info has been recorded.
        CommonDataDepot.getRoleInfoLiveData().value?.also {
            params["serverId"] = it.serverId
            params["serverName"] = it.serverName
            params["roleId"] = it.roleId
            params["roleName"] = it.roleName
            params["roleLevel"] = it.roleLevel
            params["vipLevel"] = it.vipLevel
        }

        // Params are serialized to JSON, compressed and Base64-encoded, then URL-encoded so the
        // characters can sit in a query value.
        val data = URLEncoder.encode(
            Base64Coder.compressAndEncode(GsonUtil.getInstance().toJson(params), true),
            Charsets.UTF_8.name()
        )
        var url = CommonDataDepot.getConfigLiveData().value?.cancelUserAddress ?: ""
        url = if (url.contains("?")) {
            "$url&data=$data"
        } else {
            "$url?data=$data"
        }
        showWebview(if (url.startsWith("http")) url else "https://$url")
    }

    override fun showWebview(url: String) {
        val bundle = Bundle()
        bundle.putString("url", url)
        // Every page opened through here is requested in portrait, whatever the device's current
        // orientation.
        bundle.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        openUI("TAG_PAGE_WEBVIEW", bundle)
    }

    override fun showSelect(selectCallback: (Int) -> Unit) {
        this.selectCallback = selectCallback
        // The callback is stored before the page opens; nothing in this class invokes it.
        openUI("TAG_PAGE_SELECT", Bundle())
    }

    companion object {
        /**
         * JvmName exposes the getter to Java as instance(). The synchronized lazy block builds
         * exactly one presenter, even under concurrent first access.
         */
        @get:JvmName("instance")
        val instance: SdkUiPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SdkUiPresenter()
        }

        @JvmStatic
        fun getInstance(): SdkUiPresenter = instance
    }
}
