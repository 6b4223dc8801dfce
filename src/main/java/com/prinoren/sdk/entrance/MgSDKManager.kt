/*
 * Acts as the single entry point a game calls for SDK initialization, login, payment, sharing,
 * role tracking and feature links. `initSdk` runs the init request and config loading in a
 * coroutine. Its result sets the flags `isIniting` and `isInited`, then either reports success or
 * shows a retry dialog. `init` waits for the user agreement and then reacts to whichever of those
 * states it finds. `login` and `onGameActivityResumed` restart a failed init, and `login` is
 * deferred through `isWaitToLogin` until `callbackInitSuccess` replays it. Most feature methods
 * read the config and login results that init and login publish in `CommonDataDepot`, and they act
 * only when the matching UI model flag is true.
 */
package com.prinoren.sdk.entrance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.text.TextPaint
import android.text.TextUtils
import androidx.collection.ArrayMap
import androidx.core.content.FileProvider
import com.prinoren.adjust.AdjustPresenter
import com.prinoren.appevents.AppEventsPresenter
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.constant.PayStatusCode
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.share.ShareObject
import com.prinoren.core.common.util.BitmapUtils
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.MgUtils
import com.prinoren.core.common.util.NetworkUtils
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.core.widget.MgDialog
import com.prinoren.core.widget.MgLoading
import com.prinoren.core.widget.MgToast
import com.prinoren.core.widget.SplashView
import com.prinoren.data.DataManager
import com.prinoren.facebook.FacebookPresenter
import com.prinoren.firebase.FirebaseRemoteConfigHelper
import com.prinoren.sdk.SdkApplication
import com.prinoren.sdk.entrance.listener.SdkListener
import com.prinoren.task.CommonDataDepot
import com.prinoren.task.HeartbeatPresenter
import com.prinoren.task.InitTaskPresenter
import com.prinoren.task.bean.PaymentInfo
import com.prinoren.task.bean.RoleInfo
import com.prinoren.task.bean.request.ReqInitData
import com.prinoren.task.bean.request.SdkConfigData
import com.prinoren.task.bean.response.ReqInitResult
import com.prinoren.task.bean.response.SdkConfig
import com.prinoren.task.bean.response.SdkConfigResult
import com.prinoren.task.constant.TaskConfig
import com.prinoren.task.inf.IStorePayPresenter
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.presenter.ISdkDataPresenter
import com.prinoren.ui.presenter.ISdkInitCallback
import com.prinoren.ui.widget.floatview.FloatManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.Locale

/**
 * description：SDK 入口单例模式
 */
class MgSDKManager private constructor() : PrinoRenSdk() {
    /**
     * Set by `login()` when init has not finished yet. `callbackInitSuccess` checks it and calls
     * `login()` again, which then clears it.
     */
    private var isWaitToLogin = false
    /**
     * Set before the init coroutine starts and cleared in its `postBlock`, so repeated `initSdk`
     * calls during a request do nothing.
     */
    private var isIniting = false //是否正在初始化
    /**
     * Set only in `handleInitSuccess` and never cleared in this class, so once init succeeds
     * `initSdk` returns immediately on every later call.
     */
    private var isInited = false//是否初始化完成

    /**
     * Debounce for `login()`: it stays true until the login callback arrives or 2000 ms pass,
     * whichever comes first.
     */
    private var isLoging = false
    /**
     * Blocks a second `pay()` while a store payment runs. It is cleared by the payment result or
     * by a 60000 ms fallback timer.
     */
    private var isPaying = false
    private var needTohandleInitFailed = false

    private val sdkUiPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SdkUiPresenter.getInstance() }
    private lateinit var sdkListener: SdkListener
    /**
     * Reads a class name from the string resource "data_presenter" and instantiates it by
     * reflection. It is null when the resource is empty, which is why every use goes through `?.`
     * or a null check.
     */
    private val sdkDataPresenter: ISdkDataPresenter? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val presenter =
            ResourceUtil.findStringByName("data_presenter")
        if (!TextUtils.isEmpty(presenter)) ReflectUtil.getClassInstance(presenter) as ISdkDataPresenter? else null
    }


    companion object {
        /**
         * Key for the cached `SdkConfig` JSON. It is written together with the version key so that
         * the two stay in step.
         */
        const val SP_KEY_SDKCONFIG = "sdkConfig"
        /**
         * Key for the config version of the cached JSON. `handleInitConfig` compares it against
         * the server's `sdkConfigVersion`.
         */
        const val SP_KEY_SDKCONFIG_VERSION = "sdkConfigVersion"

        /**
         * Lazily creates the only instance, which is possible because the constructor is private.
         */
        @JvmStatic
        val instance: MgSDKManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { MgSDKManager() }
    }

    /**
     * Wraps the optional listener so the splash view always gets a non-null one, and posts the
     * work to the UI thread.
     */
    override fun showSplashView(activity: Activity, splashFinishListener: SplashView.SplashFinishListener?) {
        RunnableHandler.runOnUiThread {
            MgLog.d("showSplashView")
            SplashView.showSplashView(activity, object : SplashView.SplashFinishListener {
                override fun onFinish() {
                    splashFinishListener?.onFinish()
                }
            })
        }
    }

    /**
     * Passes null as the locale, so `ResourceUtil` picks the locale itself for the returned
     * context.
     */
    override fun attachBaseContext(context: Context): Context {
        return ResourceUtil.changeLocale(context, null)
    }

    /**
     * Forwards to the application only when it is a `SdkApplication`; otherwise the result is
     * dropped. `onNewIntent` and `onRequestPermissionsResult` follow the same pattern.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (activity.application is SdkApplication) {
            (activity.application as SdkApplication).onActivityForResult(activity, requestCode, resultCode, data)
        }
    }

    override fun onNewIntent(activity: Activity, data: Intent?) {
        if (activity.application is SdkApplication) {
            (activity.application as SdkApplication).onActivityNewIntent(activity, data)
        }
    }

    /**
     * The exit result reaches the game only once `init` has assigned the listener.
     */
    override fun showExitDialog(activity: Activity) {
        sdkUiPresenter.showExitDialog {
            if (this::sdkListener.isInitialized) {
                sdkListener.onExit(it)
            }
        }
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (activity.application is SdkApplication) {
            (activity.application as SdkApplication).onActivityPermissionResult(activity, requestCode, permissions, grantResults)
        }
    }

    /**
     * Hides the navigation bar again each time the activity regains focus.
     */
    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (hasFocus) {
            ScreenUtil.getInstance(activity).hideNavigationBar(activity.window)
        }
    }

    /**
     * Starts the request before the agreement so the two can overlap. The listener is assigned
     * only after the agreement is accepted, so an init that ends earlier skips the listener, and
     * this branch then delivers the outcome.
     */
    override fun init(activity: Activity, sdkListener: SdkListener) {
        initSdk()

        sdkUiPresenter.showAgreement {
            RunnableHandler.runOnUiThread {
                this.sdkListener = sdkListener
                if (isInited) {
                    // 状态1：初始化完成
                    RunnableHandler.postDelayed({
                        // Success is replayed here because the init `postBlock` may have run while
                        // the listener was still unassigned.
                        callbackInitSuccess()
                    }, 200)

                } else if (isIniting) {
                    // 状态2：初始化进行中
                    MgLoading.showLoading(activity)
                } else {
                    // 状态3：初始化失败
                    handleInitFailed(activity)
                }
            }
        }
    }

    /**
     * Can be called again from the retry dialog, from `login()` and from `onGameActivityResumed`;
     * the flag check makes the extra calls harmless.
     */
    internal fun initSdk() {
        if (isIniting || isInited) {
            return
        }
        // Third-party auth and store payment are set up before the init request on every attempt
        // that gets past the guard.
        IThirdAuthPresenter.setUp()
        IStorePayPresenter.initStorePay()
        isIniting = true
        // The loading UI is only shown once `init` has assigned the listener, meaning the user has
        // already accepted the agreement.
        if (this::sdkListener.isInitialized) {
            MgDialog.hideDialog()
            MgLoading.hideLoading()
            MgLoading.showLoading(ContextUtil.currentActivity)
        }
        // `suspendBlock` performs the init request and config loading, and returns the
        // `ReqInitResult` that `postBlock` receives as `it`.
        RunnableHandler.runWithCoroutine(suspendBlock = {
            val result = InitTaskPresenter.sdkInit(ReqInitData())
            handleInitConfig(result, 0)
            result
        }, postBlock = {
            isIniting = false
            MgLoading.hideLoading()
            MgDialog.hideDialog()
            reqInitResult = it
            if (it.res.isSuccess) {
                // `isInited` is set inside `handleInitSuccess`, before the success callbacks run,
                // so a deferred `login()` passes its init check.
                handleInitSuccess(it)

                callbackInitSuccess()
            } else {
                if (this::sdkListener.isInitialized) {
                    // The dialog built here can show the server message, because `reqInitResult`
                    // was stored just before this point.
                    handleInitFailed(ContextUtil.gameActivity)
                }
            }

        })

    }

    /**
     * Uses the cached config when the stored version is greater than or equal to the server's. For
     * example, a cached 5 against a server 5 reads the cache, while a server 6 fetches a fresh
     * config. `retry` bounds how often an unparseable cache is reset and retried.
     */
    private suspend fun handleInitConfig(reqInitResult: ReqInitResult, retry: Int) {
        if (!reqInitResult.res.isSuccess) {
            if (this::sdkListener.isInitialized) {
                handleInitFailed(ContextUtil.gameActivity)
            }
            return
        }
        // `getInt` on a missing key is compared like any stored version, so first-run behavior
        // depends on its default.
        if (SharedPreferencesUtils.getInt(SP_KEY_SDKCONFIG_VERSION) >= reqInitResult.sdkConfigVersion) {
            //使用本地缓存
            val sdkConfigStr = SharedPreferencesUtils.getString(SP_KEY_SDKCONFIG)
            MgLog.d(sdkConfigStr)
            val sdkConfig = GsonUtil.getInstance().fromJson(sdkConfigStr, SdkConfig::class.java)
            if (sdkConfig != null) {
                handleSdkConfig(sdkConfig)
                return
            } else if (retry >= 3) {
                if (this::sdkListener.isInitialized) {
                    handleInitFailed(ContextUtil.gameActivity)
                }
                return
            }else{
                // Resetting the stored version to 0 normally sends the next call to the fetch
                // branch. If the server version is also 0, the cache branch repeats until `retry`
                // reaches 3: the calls run with retry 0, 1, 2, 3, and the last one reports
                // failure.
                val versionReset = ArrayMap<String, Any>()
                versionReset[SP_KEY_SDKCONFIG_VERSION] = 0
                SharedPreferencesUtils.setMap(versionReset)
                handleInitConfig(reqInitResult, retry + 1)

            }
        } else {
            val data = SdkConfigData()
            data.sdkConfigType = "all"
            val result = OkHttpUtil.getInstance().postJsonData(
                TaskConfig.buildAdvancedApiUrl(TaskConfig.URL_GET_SDKCONFIG), data, SdkConfigResult::class.java
            )

            // A null result, a failed response or a missing config here publishes and caches
            // nothing. Init success is still decided only by the `ReqInitResult`.
            result?.let {
                if (it.res?.isSuccess == true) {
                    val sdkConfig = it.sdkConfig
                    if (sdkConfig != null) {
                        handleSdkConfig(sdkConfig)

                        //添加本地缓存
                        val cacheMap = ArrayMap<String, Any>()
                        // The cache is written only after the config has been applied, and both
                        // keys go in one `setMap` call.
                        cacheMap[SP_KEY_SDKCONFIG] = GsonUtil.getInstance().toJson(sdkConfig)
                        cacheMap[SP_KEY_SDKCONFIG_VERSION] = reqInitResult.sdkConfigVersion
                        SharedPreferencesUtils.setMap(cacheMap)
                    }
                }
            }

        }
    }

    /**
     * Starts Adjust when the config has an adjust section, publishes the config, then downloads
     * the invite image in the background. The image URL is chosen for the current language,
     * falling back to "en". The downloaded image is saved to the cache directory, and its content
     * URI replaces the map entry under the current language, which `shareInviteCode` later tells
     * apart by the missing "http" prefix.
     */
    private fun handleSdkConfig(sdkConfig: SdkConfig?) {
        sdkConfig?.adjust?.let {
            AdjustPresenter.getInstance().initEvent(it)
        }
        CommonDataDepot.sdkConfigLiveData.postValue(sdkConfig)

        RunnableHandler.runWithCoroutine(suspendBlock = {
            sdkConfig?.invite?.inviteImg?.let {
                val url = if (it.containsKey(BasicInfo.getInstance().language)) it[BasicInfo.getInstance().language] else it["en"]
                if (url == null) {
                    // Leaves the coroutine block early when neither the language entry nor "en"
                    // exists.
                    return@runWithCoroutine
                }

                BitmapUtils.loadBitmapFromUrl(url)?.let { bitmap ->
                    val uri = saveBitmap(bitmap, "shareInvite.png")
                    // If the language was missing, the URI is stored under that language key, so
                    // the "en" entry stays a URL and the new key holds a local URI.
                    it[BasicInfo.getInstance().language] = uri.toString()
                }
            }
        })
    }

    private fun handleInitSuccess(reqInitResult: ReqInitResult) {
        // Keeps the existing continent when the response has none.
        BasicInfo.getInstance().continent = reqInitResult.continent ?: BasicInfo.getInstance().continent

        CommonDataDepot.configLiveData.postValue(reqInitResult)
        // Clears any role from an earlier session, since a role belongs to a logged-in state that
        // does not exist yet.
        CommonDataDepot.roleInfoLiveData.postValue(null)

        isInited = true
        // Queries SKU details only after `isInited` is true, using the config from this result.
        IStorePayPresenter.querySkuDetails(reqInitResult)

    }

    private var reqInitResult: ReqInitResult? = null
    /**
     * An explicit `msg` takes precedence over the stored init result. Messages shorter than 5
     * characters, including null (treated as length 0), are replaced by the localized generic
     * text: "err" becomes `tips_init_failed`. The dialog offers Wi-Fi settings and a retry button
     * that calls `initSdk`.
     */
    private fun handleInitFailed(activity: Activity, msg: String? = null) {
        val errorMsg = if (msg != null) msg else reqInitResult?.res?.msg
        val failMsg = if ((errorMsg?.length ?: 0) < 5) ResourceUtil.findStringByName("tips_init_failed") else errorMsg
        val tryAgain = ResourceUtil.findStringByName("tips_init_try")
        val wifiSetting = ResourceUtil.findStringByName("tips_init_wifi_setting")

        RunnableHandler.runOnUiThread {
            // Stores the inverse of what `showDialog` returns.
            needTohandleInitFailed = !MgDialog.showDialog(activity, failMsg!!, wifiSetting, { NetworkUtils.toWifiSettings(activity) }, tryAgain, { initSdk() })
        }
    }

    /**
     * When a data presenter exists, success is confirmed by that presenter. It may still fail and
     * show the retry dialog with its own message. Both branches replay a login that arrived before
     * init finished.
     */
    private fun callbackInitSuccess() {
        val dataPresenter = sdkDataPresenter
        if (dataPresenter != null) {
            dataPresenter.onSdkInit(
                ContextUtil.gameActivity,
                object : ISdkInitCallback {
                    override fun onInitSuccess() {
                        MgLoading.hideLoading()
                        MgDialog.hideDialog()

                        if (this@MgSDKManager::sdkListener.isInitialized) {
                            sdkListener.onInitSuccess()
                        }
                        if (isWaitToLogin) {
                            login()
                        }
                    }

                    override fun onInitFail(code: Int, msg: String?) {
                        MgLoading.hideLoading()
                        MgDialog.hideDialog()
                        handleInitFailed(ContextUtil.gameActivity, msg)
                    }

                });
        } else {
            if (this::sdkListener.isInitialized) {
                sdkListener.onInitSuccess()
            }
            if (isWaitToLogin) {
                login()
            }
        }
    }

    /**
     * Runs on the UI thread. It restarts a failed init, defers itself while init is pending, and
     * drops calls made within 2000 ms of each other. It registers the logout callback before
     * starting the login UI.
     */
    override fun login() {
        RunnableHandler.runOnUiThread {
            if (!isInited && !isIniting) {
                //重新初始化
                initSdk()
            }
            // Covers both a running init and the one just started above. `callbackInitSuccess`
            // resumes the login later.
            if (!isInited) {
                isWaitToLogin = true
                return@runOnUiThread
            }
            if (isLoging) {
                return@runOnUiThread
            }
            isWaitToLogin = false
            isLoging = true
            RunnableHandler.postDelayed({
                isLoging = false
            }, 2000)

            //注销
            sdkUiPresenter.logoutCallback {
                // Hides the float view under the same condition that `FloatManager.show()` uses
                // after login: a blank `currentVersion` and a true `floatShow`.
                val configResult = CommonDataDepot.configLiveData.value!!
                if (configResult.currentVersion.isNullOrBlank() && CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.floatShow == true) {
                    FloatManager.dismiss()
                }
                HeartbeatPresenter.cancelHeartbeat()
                sdkListener.onLogoutSuccess()
            }

            //登录
            sdkUiPresenter.login { loginResult ->
                isLoging = false
                if (loginResult.res.isSuccess) {
                    // A successful result flagged as `cancelUser` opens the account-cancellation
                    // flow and is reported to the game as a cancelled login.
                    if (loginResult.cancelUser) {
                        cancelUser();
                        sdkListener.onLoginFail(CommonStatusCode.CANCEL.code, CommonStatusCode.CANCEL.des)
                    } else {
                        // Internal tracking is set up first: heartbeat, `DataManager` ids, the
                        // data presenter and app events. Only then does the game get
                        // `onLoginSuccess`, after which the float view may appear.
                        HeartbeatPresenter.startHeartbeat()

                        DataManager.getInstance().setLoginInfo(loginResult.platformId, loginResult.platformUId)

                        sdkDataPresenter?.onSdkLoginSuccess(loginResult.platformUId)
                        AppEventsPresenter.getInstance().onLoginSucceeded(loginResult.platformUId, loginResult.isGuestReg,
                            loginResult.isFirstJoin, loginResult.firstJoinDate, loginResult.loginDate)

                        sdkListener.onLoginSuccess(loginResult.secondToken)
                        val configResult = CommonDataDepot.configLiveData.value!!
                        if (configResult.currentVersion.isNullOrBlank() && CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.floatShow == true) {
                            FloatManager.show()
                        }
                    }
                } else {
                    sdkListener.onLoginFail(loginResult.res.code, loginResult.res.msg)
                }
            }
        }
    }

    /**
     * Null until a login result has been published.
     */
    override fun getLoginUid(): String? {
        return CommonDataDepot.loginResultLiveData.value?.platformUId
    }

    /**
     * `userCenter` and `vipCenter` do nothing unless the config enables them. This includes the
     * time before any config is loaded.
     */
    override fun userCenter() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.userCenter == true) {
            RunnableHandler.runOnUiThread { sdkUiPresenter.userCenter() }
        }
    }

    override fun vipCenter() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.vipCenter == true) {
            RunnableHandler.runOnUiThread { sdkUiPresenter.vipCenter() }
        }
    }

    /**
     * Maps a feature name to its UI model flag. An unknown name or a missing config gives false;
     * for example "SHARE" returns `uiModel.share`, or false while the config is null.
     */
    override fun shouldInvoke(type: String): Boolean {
        val uiModel = CommonDataDepot.sdkConfigLiveData.value?.ui?.model
        return when(type){
            "DISCORD_COMMUNITY" -> uiModel?.discord == true
            "VIP_CENTER" -> uiModel?.vipCenter == true
            "USER_CENTER" -> uiModel?.userCenter == true
            "FANS" -> uiModel?.fans == true
            "SHARE" -> uiModel?.share == true
            "CANCEL_USER" -> uiModel?.cancelUser == true
            "COMMUNITY" -> uiModel?.community == true
            "RATE_US" -> uiModel?.rateUs == true
            else -> false
        }
    }

    /**
     * The result of logout reaches the game through the `logoutCallback` registered in `login()`.
     */
    override fun logout() {
        RunnableHandler.runOnUiThread { sdkUiPresenter.logout() }
    }


    override fun sensorsTrack(eventId: String, properties: MutableMap<String, String>) {
        DataManager.getInstance().sensorsTrack(eventId, properties)
    }

    /**
     * Publishes the role, sets the server and role ids in `DataManager`, tracks the role map and
     * notifies the data presenter. `onCreateRole` and `onLoginServer` follow the same steps and
     * differ only in the event id and the presenter method.
     */
    override fun updateRoleInfo(roleInfo: RoleInfo) {
        CommonDataDepot.roleInfoLiveData.postValue(roleInfo)
        DataManager.getInstance().setRoleInfo(roleInfo.serverId, roleInfo.roleId)
        this@MgSDKManager.sensorsTrack("10006", roleInfo.toDataMap())
        sdkDataPresenter?.updateRoleInfo(roleInfo)

    }

    override fun onCreateRole(roleInfo: RoleInfo) {
        CommonDataDepot.roleInfoLiveData.postValue(roleInfo)
        DataManager.getInstance().setRoleInfo(roleInfo.serverId, roleInfo.roleId)
        this@MgSDKManager.sensorsTrack("10005", roleInfo.toDataMap())
        sdkDataPresenter?.onCreateRole(roleInfo)
    }

    /**
     * Tracked under the same event id as `onCreateRole`. The map carries `eCode` and `eMsg`, and
     * `platformUId` only when someone is logged in.
     */
    override fun onCreateRoleFail(code: String, msg: String) {
        val dataMap = HashMap<String, String>()
        CommonDataDepot.loginResultLiveData.value?.platformUId?.let {
            dataMap["platformUId"] = it
        }

        dataMap["eCode"] = code

        dataMap["eMsg"] = msg
        this@MgSDKManager.sensorsTrack("10005", dataMap)
    }

    override fun onLoginServer(roleInfo: RoleInfo) {
        CommonDataDepot.roleInfoLiveData.postValue(roleInfo)
        DataManager.getInstance().setRoleInfo(roleInfo.serverId, roleInfo.roleId)
        this@MgSDKManager.sensorsTrack("10007", roleInfo.toDataMap())
        sdkDataPresenter?.onLoginServer(roleInfo)
    }

    override fun onLoginServerFail(code: String, msg: String) {
    }

    /**
     * Requires a successful login result and no payment already running. `prePay` calls back with
     * the chosen channel, and `payChannelId` 0 is reported as a cancel without starting a payment.
     */
    override fun pay(paymentInfo: PaymentInfo) {
        RunnableHandler.runOnUiThread {
            if (CommonDataDepot.loginResultLiveData.value?.res?.isSuccess == true) {
                if (isPaying) {
                    return@runOnUiThread
                }
                IStorePayPresenter.prePay(
                    ContextUtil.gameActivity,
                    paymentInfo,
                    { activity, paymentInfo ->
                        if (paymentInfo.payChannelId == 0) {
                            sdkListener.onPayFail(
                                paymentInfo.gameExt,
                                CommonStatusCode.CANCEL.code,
                                CommonStatusCode.CANCEL.des
                            )
                            return@prePay
                        }
                        isPaying = true
                        // The fallback timer frees `isPaying` after 60 s if no result arrives.
                        // `postBlock` removes the timer once the result comes in.
                        val runnable = Runnable {
                            isPaying = false
                        }
                        RunnableHandler.postDelayed(runnable, 60000)
                        // The user id and token are copied from the current login result onto the
                        // payment just before it is sent.
                        paymentInfo.platformUId = CommonDataDepot.loginResultLiveData.value!!.platformUId
                        paymentInfo.authToken = CommonDataDepot.loginResultLiveData.value!!.authToken
                        RunnableHandler.runWithCoroutine(
                            suspendBlock = { IStorePayPresenter.storePay(paymentInfo) },
                            preBlock = { MgLoading.showLoading(ContextUtil.currentActivity) },
                            postBlock = {
                                RunnableHandler.removeCallbacks(runnable)
                                isPaying = false
                                MgLoading.hideLoading()
                                if (it.code == CommonStatusCode.SUCCESS.code) {
                                    sdkListener.onPaySuccess(it.gameExt)
                                } else {
                                    // Cancels and blank messages get no toast. Other failures show
                                    // the server message. A `NEEDBIND` code also opens the
                                    // account-binding UI before `onPayFail` is called.
                                    if (it.code != CommonStatusCode.CANCEL.code
                                        && (it.msg?.isNotBlank() == true)
                                    ) {
                                        MgToast.showLongTimeToast(
                                            ContextUtil.currentActivity,
                                            it.msg!!
                                        )
                                    }
                                    if (it.code == PayStatusCode.NEEDBIND.code) {
                                        sdkUiPresenter.bindAccountFromPayment()
                                    }
                                    sdkListener.onPayFail(it.gameExt, it.code, it.msg)
                                }
                            }
                        )
                    })
                return@runOnUiThread

            } else {
                // Code -1 marks a payment attempted without a successful login.
                sdkListener.onPayFail(paymentInfo.gameExt, -1, "Please log in first!")
            }
        }
    }

    /**
     * Shares the configured share address to "FB", but only when sharing is enabled in the config.
     */
    override fun share() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.share == true) {
            share(
                ShareObject.Builder().sharePlatform("FB").shareUrl(CommonDataDepot.configLiveData.value?.shareAddress).build()

            )

        }
    }

    /**
     * Returns early when the "inviteConfig" JSON asset is empty. The background image is either
     * downloaded (for an "http" URL) or read from the content URI that `handleSdkConfig` saved.
     * The code is drawn on the image and the result is shared with localized text.
     */
    fun shareInviteCode(inviteCode: String?) {
        val meta = ResourceUtil.getStringFromAssets("inviteConfig", "json")
        if (meta.isEmpty()) {
            return
        }
        val invite = CommonDataDepot.sdkConfigLiveData.value?.invite
        invite?.let { config ->
            RunnableHandler.runWithCoroutine(suspendBlock = {
                val imageUrl = if (config.inviteImg?.containsKey(BasicInfo.getInstance().language) == true) config.inviteImg!![BasicInfo.getInstance().language] else config.inviteImg!!["en"]
                //邀请好友图片背景
                if (imageUrl?.startsWith("http") == true) {
                    BitmapUtils.loadBitmapFromUrl(imageUrl)
                } else {
                    imageUrl?.let { loadBitmapFromUri(Uri.parse(it)) }
                }

            }, postBlock = { bitmap: Bitmap? ->
                bitmap?.run {
                    //用户id
                    val inviteBitmap: Bitmap? = this.copy(Bitmap.Config.ARGB_8888, true) // 创建一个新的和SRC长度宽度一样的位图
                    // The source is recycled after copying because only the mutable ARGB_8888 copy
                    // is drawn on.
                    recycle()
                    val canvas: Canvas? = inviteBitmap?.run { Canvas(this) }
                    val content: String = inviteCode ?: ""

                    // 开始绘制
                    val textPaint = TextPaint()
                    // A missing text size or coordinate falls back to 0.
                    textPaint.textSize = config.textSize ?: 0F
                    textPaint.color = Color.parseColor(config.textColor!!)
                    textPaint.textAlign = Paint.Align.LEFT

                    val path = Path()
                    // The text follows the straight line from (`startX`, `startY`) to (`endX`,
                    // `endY`), starting at its beginning with no offset.
                    path.moveTo(config.startX ?: 0F, config.startY ?: 0F)
                    path.lineTo(config.endX ?: 0F, config.endY ?: 0F)

                    canvas?.drawTextOnPath(content, path, 0f, 0f, textPaint)

                    // The file name comes from the invite code, so a later share with the same
                    // code overwrites the same file.
                    val uri = saveBitmap(inviteBitmap!!, "$inviteCode.png")

                    val text: String = (if (config.inviteText?.containsKey(BasicInfo.getInstance().language) == true)
                        config.inviteText!![BasicInfo.getInstance().language]
                    else
                        config.inviteText!!["en"]).orEmpty()
                    shareInviteImage(ContextUtil.gameActivity, uri, text)
                }
                Unit
            })
        }
    }

    /**
     * 保存bitmap到本地
     */
    private fun saveBitmap(bitmap: Bitmap, file: String): Uri {
        // Writes into the app cache directory and deletes any existing file of the same name
        // first. An `IOException` is only logged, and a URI is still returned. The authority is
        // the package name plus ".mgfileprovider", which has to match a `FileProvider` declared
        // for the app.
        val fileImage = File("${ContextUtil.applicationContext.cacheDir.path}/$file")
        if (fileImage.exists()) {
            fileImage.delete() // 删除文件
        }
        try {
            val out = FileOutputStream(fileImage)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return FileProvider.getUriForFile(ContextUtil.gameActivity, "${ContextUtil.gameActivity.packageName}.mgfileprovider", fileImage)
    }

    /**
     * Returns null when the URI cannot be opened or decoded. The stream is closed by `use`.
     */
    fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return try { // 将 Uri 解析为输入流
            val inputStream = ContextUtil.gameActivity.contentResolver.openInputStream(uri)
            // 解码输入流为 Bitmap
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null // 返回 null 以指示加载失败
        }
    }

    /**
     * The read-permission flag lets the chosen app open the `FileProvider` URI.
     */
    private fun shareInviteImage(activity: Activity, imageUri: Uri, shareText: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        intent.putExtra(Intent.EXTRA_TEXT, shareText) // 添加文案
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // 授予读取权限
        activity.startActivity(Intent.createChooser(intent, "Share via"))
    }

    override fun share(shareObject: ShareObject) {
        RunnableHandler.runOnUiThread {
            // The platform is upper-cased with `Locale.ENGLISH`, so "fb" also matches. "KK" and
            // any other platform do nothing.
            when (shareObject.sharePlatform?.uppercase(Locale.ENGLISH)) {
                "FB" -> {
                    FacebookPresenter.getInstance().share(
                        shareObject,
                        ContextUtil.gameActivity,
                        { sdkListener.onShareSuccess(shareObject.sharePlatform!!) },
                        { sdkListener.onShareCancel(shareObject.sharePlatform!!) },
                        {
                            MgLog.e("onShareError:$it")
                            sdkListener.onShareError(shareObject.sharePlatform!!)
                        })
                }

                "KK" -> {
                }
            }
        }
    }

    /**
     * Does nothing unless the config enables it. The OK button opens the store page, and cancel
     * only closes the dialog.
     */
    override fun rateUs() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.rateUs != true) {
            return
        }
        RunnableHandler.runOnUiThread {
            val cancel = ResourceUtil.findStringByName("rateus_cancel")

            val ok = ResourceUtil.findStringByName("rateus_ok")
            val rateUsTips = ResourceUtil.findStringByName("tips_rateus")

            MgDialog.showDialog(ContextUtil.gameActivity, rateUsTips, ok, { openMarketDetailPage() }, cancel, {})
        }

    }

    override fun trackEvent(eventName: String, extendParams: Map<String, String?>?) {
        // Entries with null values are removed before the map is cast to non-null values. The
        // two-argument overload passes a null event token.
        AppEventsPresenter.getInstance().logEvent(ContextUtil.applicationContext, eventName, null, extendParams?.filterValues { it != null } as Map<String, String>?)
    }

    override fun trackEvent(eventName: String, eventToken: String?, extendParams: Map<String, String?>?) {
        AppEventsPresenter.getInstance().logEvent(ContextUtil.applicationContext, eventName, eventToken, extendParams?.filterValues { it != null } as Map<String, String>?)
    }

    override fun showPopup() {
        sdkUiPresenter.showNotice()
    }

    /**
     * `community`, `fans` and `discordCommunity` return silently when their flag is off or their
     * address is missing.
     */
    override fun community() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.community != true) {
            return
        }
        val url = CommonDataDepot.configLiveData.value?.communityAddress ?: return
        openUrl(ContextUtil.gameActivity, url)
    }

    override fun fans() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.fans != true) {
            return
        }

        val url = CommonDataDepot.configLiveData.value?.manualCsAddress ?: return
        openUrl(ContextUtil.gameActivity, url)
    }

    override fun discordCommunity() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.discord != true) {
            return
        }
        val url = CommonDataDepot.configLiveData.value?.communityDiscordAddress ?: return
        openUrl(ContextUtil.gameActivity, url)
    }

    override fun cancelUser() {
        if (CommonDataDepot.sdkConfigLiveData.value?.ui?.model?.cancelUser != true) {
            return
        }
        // The address is only checked for presence; the cancel-user UI is opened without it.
        CommonDataDepot.configLiveData.value?.cancelUserAddress ?: return
        sdkUiPresenter.showCancelUser()

    }

    override fun openMarketDetailPage() {
        RunnableHandler.runOnUiThread { MgUtils.openMarketDetailPage(ContextUtil.gameActivity) }
    }

    /**
     * Any `Throwable` from remote config is swallowed, and `defaultVal` is returned instead.
     */
    override fun getConfig(key: String, valueType: String, defaultVal: Any?): Any? {
        var value = defaultVal
        try {
            value = FirebaseRemoteConfigHelper.getInstance().getConfig(key, valueType, defaultVal)
            MgLog.d(" getConfig key:$key valueType:$valueType defaultVal:$defaultVal value:$value")

        } catch (e: Throwable) {
        }
        return value
    }

    /**
     * Clears leftover loading and dialogs only when nothing is in progress. If init has neither
     * succeeded nor is running, it starts again.
     */
    fun onGameActivityResumed(activity: Activity) {
        if (isInited && !isLoging && !isPaying) {
            MgLoading.hideLoading()
            MgDialog.hideDialog()
        }
        if (!isInited && !isIniting) {
            initSdk()
        }
    }
}
