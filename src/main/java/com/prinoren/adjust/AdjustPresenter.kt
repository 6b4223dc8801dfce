/*
 * Bridges the game's lifecycle and event-logging interfaces to the Adjust SDK. onApplicationCreate
 * builds the Adjust configuration, picking sandbox or production from debug mode and a default
 * tracker from string resources and a JSON asset that maps names to tokens, then starts the SDK.
 * Activity resume and pause calls are forwarded to Adjust, while logEvent and logPurchase turn an
 * event name into a token through the same map before tracking. The Adjust id is kept in shared
 * preferences under "MgAdjustId", and adjustAdId reads it back from there.
 */
package com.prinoren.adjust

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.adjust.sdk.oaid.AdjustOaid
import com.google.gson.reflect.TypeToken
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.ILogEventPresenter
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.http.GsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Timer
import java.util.TimerTask

class AdjustPresenter : IGameLifecycle, ILogEventPresenter {

    companion object {

        /**
         * The getter is named instance for Java callers, and getInstance below gives a static
         * accessor to the same lazily created object.
         */
        @get:JvmName("instance")
        val instance: AdjustPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdjustPresenter()
        }

        @JvmStatic
        fun getInstance(): AdjustPresenter = instance
    }

    // Event name -> Adjust token mapping, read from the sdkEvents.json asset
    private val sdkEvents: MutableMap<String, String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Runs on the first access to sdkEvents, from getAdjustToken or initEvent. If the asset is
        // missing, the exception escapes the lazy block and the next access tries again.
        val inputStream = ContextUtil.getApplicationContext().assets.open("sdkEvents.json")
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        // Lines are joined without separators, which JSON tolerates because line breaks are only
        // whitespace between tokens.
        var str = bufferedReader.readLine()
        val stringBuilder = StringBuilder()
        while (str != null) {
            stringBuilder.append(str)
            str = bufferedReader.readLine()
        }
        bufferedReader.close()

        // The map is parsed as mutable so that initEvent can add entries to it later.
        GsonUtil.getInstance().fromJson(
            stringBuilder.toString(),
            object : TypeToken<MutableMap<String, String>>() {}.type
        )
    }

    override fun onApplicationCreate(application: Application) {
        // Debug mode selects both the sandbox environment and verbose SDK logging.
        val environment =
            if (DebugUtils.getInstance().isDebugMode()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        // Catching Throwable rather than Exception also covers the linkage error raised when the
        // OAID classes are absent, so startup goes on either way.
        try{
            AdjustOaid.readOaid(application);
        }catch (e: Throwable){
            MgLog.e("警告！没有添加adjust-oaid模块, google 渠道请忽略！")
        }

        // The app token comes from the event map under the key "appToken", so the asset is loaded
        // here during startup.
        val config = AdjustConfig(application, getAdjustToken("appToken"), environment)
        config.setLogLevel(if (DebugUtils.getInstance().isDebugMode()) LogLevel.VERBOSE else LogLevel.INFO)
        config.setOnAttributionChangedListener { attribution -> MgLog.d("onAttributionChanged: $attribution") }
        config.setOnEventTrackingSucceededListener { event -> MgLog.d("onFinishedEventTrackingSucceeded: $event") }
        config.setOnEventTrackingFailedListener { event -> MgLog.d("onFinishedEventTrackingFailed: $event") }
        config.setOnSessionTrackingSucceededListener { event -> MgLog.d("onFinishedSessionTrackingSucceeded: $event") }
        config.setOnSessionTrackingFailedListener { event -> MgLog.d("onFinishedSessionTrackingFailed: $event") }
        config.setOnAttributionChangedListener { attribution -> MgLog.d("attribution:$attribution") }
        config.setOnDeferredDeeplinkResponseListener {
            MgLog.d("launchReceivedDeepLink: $it")
            true
        }
        config.enableSendingInBackground()


        // The string resource tracker_name names the tracker, and its token is looked up below.
        val trackerName = ResourceUtil.findStringByName(
            application,
            "tracker_name"
        )

        if (trackerName.isBlank()) {
            MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
            MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
            MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
            MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
            MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
            MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！未设置tracker_name!!!!!!!!!!!!!!!!!!!!")
        }
        // The map is checked first, then a string resource with the same name. For example,
        // "tracker_x" tries sdkEvents["tracker_x"] and then the resource tracker_x.
        var trackerToken = getAdjustToken(trackerName)
        if (trackerToken.isNullOrBlank()) {
            trackerToken = ResourceUtil.findStringByName(application, trackerName)
        }

        // Without a token no default tracker is set. Only "tracker_google" skips the warnings.
        if (trackerToken.isNullOrBlank()) {
            if ("tracker_google" != trackerName) {
                MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
                MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
                MgLog.d("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
                MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
                MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
                MgLog.e("!!!!!!!!!!!!!!!!!!!!警告！找不到${trackerName} 的token!!!!!!!!!!!!!!!!!!!!")
            }
        } else {
            config.setDefaultTracker(trackerToken)
        }


        Adjust.initSdk(config)
        // The id arrives in an asynchronous callback and is stored under the same key that
        // adjustAdId reads.
        Adjust.getAdid {
            SharedPreferencesUtils.setString("MgAdjustId", it)
        };
    }

    /**
     * Entries are merged into the asset map, and a key that already exists takes the new token.
     * The first call also loads the asset.
     */
    fun initEvent(map: Map<String, String>) {
        sdkEvents.putAll(map)
    }

    // Polls every 200 ms until an Adjust id is stored, then stops
    private fun getAdjustIdTimer() {
        // Any earlier poller is cancelled first, so only one timer runs at a time. The task fires
        // at once and then every 200 ms on the timer's thread, and returns early while the stored
        // id is empty.
        destroyTimer()
        timer = Timer()
        timer?.also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    val adjustId = instance.adjustAdId
                    if (TextUtils.isEmpty(adjustId)) {
                        return
                    }
                    MgLog.e("adjustId：$adjustId")
                    SharedPreferencesUtils.setString("MgAdjustId", adjustId)

                    destroyTimer()
                }
            }, 0, 200)
        }
    }

    /**
     * Holds the active polling timer, or null when none is running.
     */
    private var timer: Timer? = null;


    private fun destroyTimer() {
        timer?.cancel()
        timer = null
    }


    /**
     * Game activities and ordinary activities both forward to the same Adjust resume and pause
     * calls.
     */
    override fun onGameActivityResume(activity: Activity) {
        Adjust.onResume()
    }

    override fun onGameActivityPause(activity: Activity) {
        Adjust.onPause()
    }


    override fun onActivityResume(activity: Activity) {
        Adjust.onResume()
    }

    override fun onActivityPause(activity: Activity) {
        Adjust.onPause()
    }

    override fun logEvent(
        context: Context,
        eventName: String,
        eventToken: String?,
        extendParams: Map<String, String>?
    ) {
        // A non-empty explicit token wins, and otherwise the event name is looked up in the map.
        // For example, a null token with name "login" uses sdkEvents["login"].
        var eventToken = eventToken
        if (TextUtils.isEmpty(eventToken) == true) {
            eventToken = getAdjustToken(eventName)
        }
        if (TextUtils.isEmpty(eventToken) == false) {
            val adjustEvent = AdjustEvent(eventToken)
            // Callback parameters are added only when the map is non-null and non-empty.
            extendParams?.apply {
                if(isNotEmpty()){
                    for (entry in extendParams) {
                        adjustEvent.addCallbackParameter(entry.key, entry.value)
                    }
                }
            }
            Adjust.trackEvent(adjustEvent)
        } else {
            MgLog.d("事件：$eventName 的token为空，不发送adjust事件")
        }
    }

    /**
     * Returns null for any name that is neither in the asset nor added through initEvent.
     */
    fun getAdjustToken(eventName: String): String? {
        return sdkEvents[eventName]
    }


    /**
     * Gives an empty string until the Adjust id callback has stored a value.
     */
    val adjustAdId: String
        get() {
            return SharedPreferencesUtils.getString("MgAdjustId", "") ?: ""
        }


    override fun logPurchase(
        context: Context,
        eventName: String,
        orderId: String,
        valToSum: Double,
        currency: String,
        extendParams: Map<String, String>?
    ) {
        // Purchases take no explicit token, so the event name must be in the map or nothing is
        // sent.
        val eventToken = getAdjustToken(eventName)
        if (TextUtils.isEmpty(eventToken) == false) {
            val adjustEvent = AdjustEvent(eventToken)
            extendParams?.apply {
                if(isNotEmpty()){
                    for (entry in extendParams) {
                        adjustEvent.addCallbackParameter(entry.key, entry.value)
                    }
                }
            }
            // An empty order id is left unset, while revenue is set on every tracked purchase with
            // the given currency.
            if (!TextUtils.isEmpty(orderId)) {
                adjustEvent.setOrderId(orderId)
            }
            adjustEvent.setRevenue(valToSum, currency)

            Adjust.trackEvent(adjustEvent)
        } else {
            MgLog.d("事件：$eventName 的token为空，不发送adjust事件")
        }
    }
}
