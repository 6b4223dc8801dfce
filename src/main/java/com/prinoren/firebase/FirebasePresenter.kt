/*
 * Singleton that connects the app's lifecycle and event-logging interfaces to Firebase Analytics,
 * Cloud Messaging and the remote-config helper. When the application is created, it initializes
 * FirebaseApp and remote config. When the game activity is created, it copies device fields from
 * BasicInfo into analytics user properties and asks for the FCM token, which it stores back on
 * BasicInfo. Event and purchase calls turn string parameters into a Bundle, trying Long, then
 * Double, then String, before logging them. basicInfo is taken from BasicInfo.getInstance() the
 * first time either push path needs it.
 */
package com.prinoren.firebase

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.ILogEventPresenter

/**
 * FireBase
 */
class FirebasePresenter private constructor(): ILogEventPresenter, IGameLifecycle {

    companion object {
        /**
         * Created once on first access under a lock; Java sees the getter as instance(), and
         * getInstance() returns the same object.
         */
        @get:JvmName("instance")
        val instance: FirebasePresenter by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { FirebasePresenter() }

        @JvmStatic
        fun getInstance(): FirebasePresenter = instance
    }

    private var inited: Boolean = false
    /**
     * Resolved on first use, so FirebaseApp should already be initialized by init before any
     * logging call.
     */
    private val firebaseAnalytics by lazy {
        Firebase.analytics
    }
    private var basicInfo: BasicInfo? = null

    override fun onApplicationCreate(application: Application) {
        init(application)
    }

    fun init(context: Context) {
        // FirebaseApp must be initialized first because the helper's init reads
        // Firebase.remoteConfig from the default app.
        FirebaseApp.initializeApp(context)
        FirebaseRemoteConfigHelper.instance.init(context)
    }

    override fun onGameActivityCreate(activity: Activity) {
        initPush()
    }

    /**
     * 初始化推送相关
     */
    fun initPush() {
        setDeviceProperties()
        // The token arrives asynchronously; on failure only a warning is logged and fcmDeviceToken
        // keeps its previous value.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM", "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            if (null == basicInfo) {
                basicInfo = BasicInfo.getInstance()
            }

            basicInfo?.fcmDeviceToken = token

            Log.d("FCM", "Current Firebase token: $token")
        })
    }

    /**
     * 设置基础参数
     */
    private fun setDeviceProperties() {
        if (null == basicInfo) {
            basicInfo = BasicInfo.getInstance()
        }
        basicInfo?.run {
            firebaseAnalytics.setUserProperty("osVersion", osVersion)
            firebaseAnalytics.setUserProperty("phoneModel", model)
            // String interpolation turns channelId of any type, including null, into text.
            firebaseAnalytics.setUserProperty("channelId", "${channelId}")
            firebaseAnalytics.setUserProperty("packageName", packageName)
            firebaseAnalytics.setUserProperty("uuid", uniqueId)
        }

    }

    override fun logEvent(context: Context, eventName: String, eventToken: String?, extendParams: Map<String, String>?) {
        val bundle = Bundle()
        // Each value is parsed in order: "42" becomes Long 42, "4.5" fails as Long and becomes
        // Double 4.5, and "abc" fails both and is stored as a String.
        extendParams?.forEach {
            try {
                bundle.putLong(it.key, it.value.toLong())
            } catch (e: Exception) {
                try {
                    bundle.putDouble(it.key, it.value.toDouble())
                } catch (e: Exception) {
                    bundle.putString(it.key, it.value)
                }
            }
        }
        firebaseAnalytics.logEvent(eventName, bundle)
    }

    override fun logPurchase(
        context: Context,
        eventName: String,
        orderId: String,
        valToSum: Double,
        currency: String,
        extendParams: Map<String, String>?
    ) {
        // A null map is replaced by an empty one, so the bundle is then empty.
        val purchaseMap = extendParams ?: ArrayMap()
        val bundle = Bundle()
        purchaseMap.forEach { (key, value) ->
            try {
                bundle.putLong(key, value.toLong())
            } catch (e: Exception) {
                try {
                    bundle.putDouble(key, value.toDouble())
                } catch (e: Exception) {
                    bundle.putString(key, value)
                }
            }
        }
        // This branch ignores the bundle built above. When extendParams is non-null it must hold
        // adUnitId, format and networkName, because getValue throws if a key is absent. Value and
        // currency are sent only when extendParams is non-null.
        if (eventName == "iaa_events") {
            // Ad revenue is reported as an ad_impression event
            firebaseAnalytics.logEvent("ad_impression") {
                param("ad_platform", "appLovin")
                if (extendParams != null) {
                    param("ad_unit_name", extendParams.getValue("adUnitId"))
                    param("ad_format", extendParams.getValue("format"))
                    param("ad_source", extendParams.getValue("networkName"))
                    param("value", valToSum)
                    param("currency", currency)
                }
            }
        } else {
            // An empty orderId is left out. Amount and currency are always written, replacing any
            // same-named keys taken from extendParams.
            if (!TextUtils.isEmpty(orderId)) {
                bundle.putString("orderId", orderId)
            }
            bundle.putDouble("amount", valToSum)
            bundle.putString("currency", currency)
            firebaseAnalytics.logEvent(eventName, bundle)
        }
    }


    /**
     * Callback pair for delivering a token string or the exception raised while getting it.
     */
    interface FirebaseTokenListener {
        fun onReceived(token: String): Unit
        fun onReceivedError(e: Exception);
    }


}
