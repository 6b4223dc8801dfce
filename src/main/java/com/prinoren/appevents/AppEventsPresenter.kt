/*
 * Fans out analytics events to Adjust and, when they can be loaded, the Facebook and Firebase
 * presenters, adding the channel ids and the logged-in platform user id to each event's
 * parameters. Game hooks (login, payment, ad revenue, checkout, pre-registration, gift) choose the
 * event names and use SharedPreferences flags to cap repeats: once per device, once per rolling 24
 * hours, or once per user for each day-count login event. platformUId is only set by
 * onLoginSucceeded, so events sent before a login carry no user id. One shared instance is exposed
 * through the companion object.
 */
package com.prinoren.appevents

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import com.prinoren.adjust.AdjustPresenter
import com.prinoren.appevents.constant.AppEventsConfig
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.ILogEventPresenter
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.TimeUtils
import com.prinoren.facebook.FacebookPresenter
import com.prinoren.firebase.FirebasePresenter

class AppEventsPresenter : IGameLifecycle, ILogEventPresenter {
    /**
     * Adjust has no try/catch, unlike the two below, so a failure here propagates out of the first
     * logEvent or logPurchase call.
     */
    private val adjustEventPresenter: ILogEventPresenter by lazy {
        AdjustPresenter.getInstance()
    }

    /**
     * A lazy delegate also caches a null result, so the lookup runs only once and later events
     * skip Facebook without retrying.
     */
    private val facebookEventPresenter: ILogEventPresenter? by lazy {
        getFacebookPresenter()
    }

    private val firebaseEventPresenter: ILogEventPresenter? by lazy {
        getFirebasePresenter()
    }

    /**
     * Read once on first use; later changes in BasicInfo are not seen by this instance.
     */
    private val channelId: Int by lazy {
        BasicInfo.getInstance().channelId
    }

    private val channelIdSecond: Int by lazy {
        BasicInfo.getInstance().channelIdSecond
    }

    private var platformUId: String? = null

    /**
     * Catching Throwable covers Errors such as class-loading failures as well as exceptions, which
     * turns them into a null presenter.
     */
    private fun getFacebookPresenter(): ILogEventPresenter? {
        return try {
            FacebookPresenter.getInstance()
        } catch (throwable: Throwable) {
            MgLog.e("找不到FacebookPresenter模块")
            null
        }
    }

    private fun getFirebasePresenter(): ILogEventPresenter? {
        return try {
            FirebasePresenter.getInstance()
        } catch (throwable: Throwable) {
            MgLog.e("找不到FirebasePresenter模块")
            null
        }
    }

    /**
     * Records the user id for all later events, then sends either the first-join events or one
     * day-count login event.
     */
    fun onLoginSucceeded(
        platformUId: String,
        isGuestReg: Boolean,
        isFirstJoin: Boolean,
        firstJoinDate: Long,
        loginDate: Long,
    ) {
        this.platformUId = platformUId
        if (isFirstJoin) {
            // Guests get guest_login before registration; neither event has a repeat guard.
            if (isGuestReg) {//登录游客事件
                logEvent(ContextUtil.applicationContext, "guest_login")
            }
            logEvent(ContextUtil.applicationContext, "registration") //注册事件
        } else {
            // A loginDate of 0 is replaced by the current time, so the day count runs from
            // firstJoinDate to now.
            val eventName = AppEventsConfig.buildNDaysLoginEventName(
                TimeUtils.daysBetween(
                    firstJoinDate,
                    if (0L == loginDate) System.currentTimeMillis() else loginDate
                )
            )
            val eventToken = AppEventsConfig.getAdjustEventToken(eventName)
            // Only day counts with a non-blank Adjust token are reported; any other day sends
            // nothing and sets no flag.
            if (eventToken.isNullOrBlank()) return
            // The key joins user id and event name, so each user sends each day-count event at
            // most once per stored preferences. The flag is set before sending, so a throw while
            // sending does not lead to a retry.
            if (SharedPreferencesUtils.getBoolean("${platformUId}_${eventName}"))
                return
            SharedPreferencesUtils.setBoolean("${platformUId}_${eventName}", true)

            logEvent(ContextUtil.applicationContext, eventName, eventToken)
        }
    }

    fun onPaySucceeded(
        isTestOrder: Boolean,
        orderId: String,
        valToSum: Double,
        currency: String
    ) {
        // Test orders are dropped unless debug mode is on.
        if (isTestOrder && !DebugUtils.getInstance().isDebugMode()) {
            MgLog.v("非测试模式下的测试订单不上报orderId:$orderId,valToSum$valToSum,currency:$currency")
            return
        }
        // Only the last order id is kept, so an immediate repeat is blocked, but order A, then B,
        // then A again sends A twice.
        val lastOrder = SharedPreferencesUtils.getString("lastSentPlatformOrderId")
        if (!TextUtils.isEmpty(lastOrder) && lastOrder == orderId) {
            MgLog.e("該訂單已經上報過ev_iap_events事件！")
            return
        }
        SharedPreferencesUtils.setString("lastSentPlatformOrderId", orderId)
        logPurchase(
            ContextUtil.applicationContext,
            "iap_events",
            orderId,
            valToSum,
            currency
        )
        // iap_device is sent once per device, whatever the number of purchases.
        val hasSentDevice = SharedPreferencesUtils.getBoolean("hasSentIapDevice")
        if (hasSentDevice) MgLog.e("該設備已經上報過ev_iap_device！")
        else {
            SharedPreferencesUtils.setBoolean("hasSentIapDevice", true)
            logEvent(ContextUtil.applicationContext, "iap_device")
        }
        // This is a rolling 24-hour window, not a calendar day. Sent at 10:00, a purchase at 09:00
        // the next day (23 h later) is skipped, and one at 10:01 is sent. If the clock moves
        // backwards the difference is negative, so sends stop until a day past the stored time.
        val lastSentTime = SharedPreferencesUtils.getLong("hasSentIapUsers")
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastSentTime
        if (timeDiff < DateUtils.DAY_IN_MILLIS)
            MgLog.e("該設備已經上報過ev_iap_users！")
        else {
            SharedPreferencesUtils.setLong("hasSentIapUsers", currentTime)
            logEvent(
                ContextUtil.applicationContext,
                "iap_users",
            )
        }
    }

    /**
     * Reports ad revenue, putting only the non-null ad details into the extra parameters.
     */
    fun onAdSucceeded(
        valToSum: Double,
        currency: String,
        networkName: String?,
        adUnitId: String?,
        placement: String?,
        format: String?,
    ) {
        MgLog.e("onAdSucceeded！")
        val extendParams: MutableMap<String, String> = mutableMapOf()
        networkName?.let {
            extendParams["networkName"] = it
        }
        adUnitId?.let {
            extendParams["adUnitId"] = it
        }
        placement?.let {
            extendParams["placement"] = it
        }
        format?.let {
            extendParams["format"] = it
        }
        // Every call is reported; unlike purchases, there is no order id to compare against.
        logPurchase(
            ContextUtil.applicationContext,
            "iaa_events",
            "",
            valToSum,
            currency,
            extendParams
        )
        // Same pattern as purchases, with separate keys: iaa_device once per device, iaa_users at
        // most once per 24 hours.
        val hasSentDevice = SharedPreferencesUtils.getBoolean("hasSentIaaDevice")
        if (hasSentDevice) MgLog.e("該設備已經上報過ev_iaa_device！")
        else {
            SharedPreferencesUtils.setBoolean("hasSentIaaDevice", true)
            logEvent(ContextUtil.applicationContext, "iaa_device")
        }
        val lastSentTime = SharedPreferencesUtils.getLong("hasSentIaaUsers")
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastSentTime
        if (timeDiff < DateUtils.DAY_IN_MILLIS)
            MgLog.e("該設備已經上報過ev_iaa_users！")
        else {
            SharedPreferencesUtils.setLong("hasSentIaaUsers", currentTime)
            logEvent(
                ContextUtil.applicationContext,
                "iaa_users",
            )
        }
    }

    /**
     * Sent on every call with no repeat guard, as are onPreRegistrationOrder and onGift.
     */
    fun onPreRegistration() {
        logEvent(
            ContextUtil.applicationContext,
            "iap_yzc"
        )
    }

    fun onPreRegistrationOrder() {
        logEvent(
            ContextUtil.applicationContext,
            "iap_yzc_order"
        )
    }

    /**
     * check_out_events is sent on every call, check_out_device once per device, and
     * check_out_users at most once per rolling 24 hours.
     */
    fun onCheckOutOrder() {
        MgLog.e("onCheckOutOrder！")
        logEvent(
            ContextUtil.applicationContext,
            "check_out_events",
        )
        val hasSentDevice = SharedPreferencesUtils.getBoolean("hasSentCheckOutDevice")
        if (hasSentDevice) MgLog.e("該設備已經上報過ev_check_out_device！")
        else {
            SharedPreferencesUtils.setBoolean("hasSentCheckOutDevice", true)
            logEvent(ContextUtil.applicationContext, "check_out_device")
        }
        val lastSentTime = SharedPreferencesUtils.getLong("hasSentCheckOutUsers")
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastSentTime
        if (timeDiff < DateUtils.DAY_IN_MILLIS)
            MgLog.e("該設備已經上報過ev_check_out_users！")
        else {
            SharedPreferencesUtils.setLong("hasSentCheckOutUsers", currentTime)
            logEvent(
                ContextUtil.applicationContext,
                "check_out_users",
            )
        }
    }


    fun onGift() {
        logEvent(
            ContextUtil.applicationContext,
            "iap_lpm"
        )
    }

    /**
     * Builds one parameter map and passes the same map to every backend.
     */
    override fun logEvent(
        context: Context,
        eventName: String,
        eventToken: String?,
        extendParams: Map<String, String>?,
    ) {
        val params: MutableMap<String, String> = mutableMapOf()
        extendParams?.let {
            params.putAll(it)
        }
        // These keys are written after the caller's params, so a caller's channelId,
        // channelIdSecond or platformUId value is overwritten.
        params["channelId"] = channelId.toString()
        params["channelIdSecond"] = channelIdSecond.toString()
        platformUId?.let {
            params["platformUId"] = it
        }
        MgLog.d("logEvent $eventName $eventToken")
        // Adjust is called first; if it throws, Facebook and Firebase do not receive the event.
        adjustEventPresenter.logEvent(
            context,
            eventName,
            eventToken,
            params
        )
        facebookEventPresenter?.logEvent(context, eventName, eventToken, params)
        firebaseEventPresenter?.logEvent(context, eventName, eventToken, params)
    }

    /**
     * Merges parameters in the same order as logEvent, then passes the order id, amount and
     * currency unchanged to each backend.
     */
    override fun logPurchase(
        context: Context,
        eventName: String,
        orderId: String,
        valToSum: Double,
        currency: String,
        extendParams: Map<String, String>?,
    ) {
        val params: MutableMap<String, String> = mutableMapOf()
        extendParams?.let {
            params.putAll(it)
        }
        params["channelId"] = channelId.toString()
        params["channelIdSecond"] = channelIdSecond.toString()
        platformUId?.let {
            params["platformUId"] = it
        }
        MgLog.d("logPurchase $eventName $orderId $valToSum $currency")
        adjustEventPresenter.logPurchase(
            context,
            eventName,
            orderId,
            valToSum,
            currency,
            params
        )
        facebookEventPresenter?.logPurchase(
            context,
            eventName,
            orderId,
            valToSum,
            currency,
            params
        )
        firebaseEventPresenter?.logPurchase(
            context,
            eventName,
            orderId,
            valToSum,
            currency,
            params
        )
    }

    /**
     * Nothing to do at application start; the presenters are resolved lazily on the first event.
     */
    override fun onApplicationCreate(application: Application) {
    }

    /**
     * Synchronized lazy creation gives one shared instance. Since the constructor is public, a
     * separately built instance keeps its own platformUId.
     */
    companion object {
        @get:JvmName("instance")
        val instance: AppEventsPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AppEventsPresenter()
        }

        /**
         * Java-style accessor returning the same instance as the property.
         */
        @JvmStatic
        fun getInstance(): AppEventsPresenter = instance
    }
}
