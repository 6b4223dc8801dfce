/*
 * Connects the game to the Facebook SDK for two jobs: forwarding events and purchases to
 * AppEventsLogger, and sharing a link with ShareDialog. onApplicationCreate must run first,
 * because the logger is created only if the SDK is already initialized when it is first used.
 * Share results travel back as activity results. Both lifecycle hooks pass these to one shared
 * CallbackManager, which dispatches them to the callback that share registered.
 */
package com.prinoren.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.ILogEventPresenter
import com.prinoren.core.common.share.ShareObject
import com.prinoren.core.common.util.MgLog
import java.math.BigDecimal
import java.util.Currency

/**
 * Facebook: app events (one of AppEventsPresenter's sinks) and link sharing through the share
 * dialog. The dialog's result comes back in the game activity's onActivityResult, so this presenter
 * is a lifecycle item that hands activity results to the Facebook callback manager.
 */
class FacebookPresenter private constructor() : ILogEventPresenter, IGameLifecycle {

    /**
     * One manager serves the whole instance; every share registers its callback on it, and both
     * result hooks feed it.
     */
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    private val logger: AppEventsLogger? by lazy {
        // This is evaluated once: if it is first read before the SDK is initialized, null is kept
        // and every later event only produces a debug line.
        if (FacebookSdk.isInitialized()) AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()) else null
    }

    override fun onApplicationCreate(application: Application) {
        // The SDK's own init provider is not merged into the app manifest, so it starts here.
        FacebookSdk.sdkInitialize(application)
        AppEventsLogger.activateApp(application)
    }

    override fun onGameActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /** Shares shareObject's link; exactly one of the three callbacks answers. */
    fun share(
        shareObject: ShareObject,
        activity: Activity,
        onSuccess: () -> Unit,
        onCancel: () -> Unit,
        onError: (Any?) -> Unit
    ) {
        val url = shareObject.shareUrl
        // A null, empty or whitespace-only url fails at once, without opening any dialog.
        if (url.isNullOrBlank()) {
            onError("no share url")
            return
        }
        val content = ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build()
        val dialog = ShareDialog(activity)
        dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) {
                onSuccess()
            }

            override fun onCancel() {
                onCancel()
            }

            override fun onError(error: FacebookException) {
                onError(error)
            }
        })
        // When the dialog cannot show this content, the failure goes to onError, so one callback
        // still answers.
        if (dialog.canShow(content)) {
            dialog.show(content)
        } else {
            onError("Facebook share dialog unavailable")
        }
    }

    override fun logEvent(context: Context, eventName: String, eventToken: String?, extendParams: Map<String, String>?) {
        // The elvis returns the Unit from MgLog.d, so a missing logger ends the call after one
        // debug line.
        val logger = logger ?: return MgLog.d("Facebook SDK not initialized, event $eventName not sent")
        logger.logEvent(eventName, toBundle(extendParams))
    }

    override fun logPurchase(
        context: Context,
        eventName: String,
        orderId: String,
        valToSum: Double,
        currency: String,
        extendParams: Map<String, String>?
    ) {
        val logger = logger ?: return MgLog.d("Facebook SDK not initialized, purchase $eventName not sent")
        val bundle = toBundle(extendParams)
        // The event name and order id travel as extra string parameters, because logPurchase takes
        // only an amount, a currency and a bundle.
        bundle.putString("eventName", eventName)
        if (orderId.isNotEmpty()) {
            bundle.putString("orderId", orderId)
        }
        // BigDecimal.valueOf uses the double's shortest text form, so 4.99 is sent as exactly
        // 4.99; Currency.getInstance throws IllegalArgumentException for a string that is not an
        // ISO 4217 code.
        logger.logPurchase(BigDecimal.valueOf(valToSum), Currency.getInstance(currency), bundle)
    }

    private fun toBundle(extendParams: Map<String, String>?): Bundle {
        val bundle = Bundle()
        // A null map yields an empty bundle; each entry is copied as a string.
        extendParams?.forEach { (k, v) -> bundle.putString(k, v) }
        return bundle
    }

    companion object {
        @get:JvmName("instance")
        val instance: FacebookPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FacebookPresenter() }

        @JvmStatic
        fun getInstance(): FacebookPresenter = instance
    }
}
