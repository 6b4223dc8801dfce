package com.prinoren

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.RemoteConfigBackend
import com.prinoren.applovin.MgSdkAdManager
import com.prinoren.applovin.listener.SdkAdListener
import com.prinoren.appevents.AppEventsPresenter
import com.prinoren.core.app.SdkLaunchActivity
import com.prinoren.core.common.share.ShareObject
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.facebook.FacebookPresenter
import com.prinoren.firebase.FirebasePresenter
import com.prinoren.firebase.FirebaseRemoteConfigHelper
import com.prinoren.firebase.service.MgFirebaseMessagingService
import androidx.fragment.app.Fragment
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.inf.ThirdAuthResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The served third-party libraries as the SDK uses them, under Robolectric (no Google/Facebook/AppLovin backends). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThirdPartyTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        ShadowLog.stream = System.out
        RemoteConfigBackend.setValue("abkey_color", "blue")
        RemoteConfigBackend.setValue("max_level", "42")
        app = RuntimeEnvironment.getApplication()
        ContextUtil.applicationContext = app
    }

    private fun loopFor(millis: Long, until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun remoteConfigValueWithAndWithoutRemote() {
        FirebaseRemoteConfigHelper.getInstance().init(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42L, FirebaseRemoteConfigHelper.getInstance().getConfig("max_level", "LONG", 0L))
        assertEquals("fallback", FirebaseRemoteConfigHelper.getInstance().getConfig("no_such_key", "STRING", "fallback"))
    }

    @Test
    fun firebaseAndEventsStart() {
        FirebasePresenter.getInstance().init(app)
        FacebookPresenter.getInstance().onApplicationCreate(app)
        AppEventsPresenter.getInstance().logEvent(app, "guest_login", null, mapOf("k" to "1"))
        FirebasePresenter.getInstance().initPush()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun shareWithoutUrlReportsError() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var error: Any? = null
        FacebookPresenter.getInstance().share(ShareObject.Builder().sharePlatform("FB").build(), activity, {}, {}, { error = it })
        assertTrue(error != null)
    }

    @Test
    fun adThatCannotLoadReportsFailure() {
        val events = mutableListOf<String>()
        MgSdkAdManager.getInstance().init(object : SdkAdListener {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdDisplayed() { events += "displayed" }
            override fun onAdHidden() { events += "hidden" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdLoadFailed() { events += "loadFailed" }
            override fun onAdDisplayFailed() { events += "displayFailed" }
            override fun onUserRewarded() { events += "rewarded" }
        })
        loopFor(120000) { events.isNotEmpty() }
        assertFalse(MgSdkAdManager.getInstance().isReady())
        assertEquals("loadFailed", events.firstOrNull())
    }

    @Test
    fun pushMessageBecomesNotification() {
        // The launcher activity the notification opens (Robolectric resolves no launch intent by itself).
        val launcher = ComponentName(app, SdkLaunchActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val service = Robolectric.buildService(MgFirebaseMessagingService::class.java).create().get()
        val bundle = Bundle()
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", "Hello")
        bundle.putString("gcm.n.body", "A message")
        bundle.putString("CONFIG_STATE", "1")
        service.onMessageReceived(RemoteMessage(bundle))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications
        assertTrue(posted.isNotEmpty())
        assertEquals("Hello", posted[0].extras.getString(android.app.Notification.EXTRA_TITLE))
        assertTrue(shadowOf(nm).notificationChannels.any { (it as android.app.NotificationChannel).id == "mg_push_fg" })
    }

    @Test
    fun reqAuthWaitsForTheDeliveredResult() = runBlocking {
        val presenter = object : IThirdAuthPresenter {
            override var isCancelled = false
            override var needOpenIdsTurbo = false
            override var authResult: ThirdAuthResult? = null
            override fun undoAuth(activity: android.app.Activity, fragment: Fragment?, callback: (() -> Unit)?) {}
        }
        // The sign-in answers later, from another thread, as a sign-in callback would.
        Thread {
            Thread.sleep(300)
            presenter.makeThirdAuthResult(ThirdAuthResult("uid-1", "token-1"))
        }.start()
        val result = presenter.reqAuth(null)
        assertEquals("uid-1", result.thirdUId)
        assertEquals("token-1", result.thirdToken)
    }
}
