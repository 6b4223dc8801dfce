/*
 * Runs the game's SDKPlatform calls for role reports, rewarded ads, sharing and events on a game
 * past init, and drives the Firebase messaging service directly. setUp turns on share in the
 * server config before starting the server, then waits through GameLaunch.launchInited, so every
 * test begins after SDK init. Results are read from three places: the server's recorded reports,
 * the messages the game received through UnityPlayer, and log output captured by ShadowLog. Tests
 * that depend on other threads poll with GameLaunch.waitFor.
 */
package com.prinoren

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.dravirel.mrzj.GameLaunch
import com.dravirel.mrzj.UnityPlayerActivity
import com.facebook.FacebookActivity
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.NativeProtocol
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.firebase.messaging.RemoteMessage
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.firebase.service.MgFirebaseMessagingService
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.SdkServer

/**
 * The game's event, role-report, ad and share calls on the running game activity, and the push
 * service as FCM starts it. No Adjust, Firebase or Facebook server is reached from here.
 */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private lateinit var server: SdkServer
    private lateinit var game: UnityPlayerActivity

    @Before
    fun setUp() {
        server = SdkServer()
        // Set before the server starts, so the setting is in place from the app's first request.
        server.config.uiModel["share"] = true
        server.start(SdkServer.DEFAULT_PORT)
        game = GameLaunch.launchInited().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * extra is the JSON members after module and func, joined by GameLaunch.call.
     */
    private fun call(func: String, extra: String?) = game.GameCallInto(GameLaunch.call("SDKPlatform", func, extra))

    /** Role reports 102/103/104 reach the server's data report; other types send nothing. */
    @Test
    fun roleReportsReachServer() {
        // 105 is sent as well, to show that a type outside 102 to 104 reports nothing.
        for (type in listOf("102", "103", "104", "105")) {
            call("SubmitExtendData", "\"type\":\"$type\",\"user_id\":\"u1\",\"real_server\":\"7\",\"server_name\":\"S7\"," +
                "\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":3")
        }
        // Waits for three reports, then 300 ms more, so that a fourth report, if one were sent,
        // would show in the list below.
        GameLaunch.waitFor({ server.reports.size >= 3 }, 5000)
        GameLaunch.waitFor({ true }, 300)
        // Sorted because the reports may arrive in any order; the three types must give these
        // three distinct event ids.
        assertEquals(listOf("10005", "10006", "10007"), server.reports.map { it.get("eventId").asString }.sorted())
        // The 10005 report carries real_server as serverId, with the role name and user id under
        // properties.
        val role = server.reports.first { it.get("eventId").asString == "10005" }
        assertEquals("7", role.get("serverId").asString)
        assertEquals("Hero", role.getAsJsonObject("properties").get("roleName").asString)
        assertEquals("u1", role.getAsJsonObject("properties").get("platformUId").asString)
    }

    /**
     * ShowAd on a loaded ad: the game hears it shown, rewarded and closed, its revenue goes out as
     * iaa_events, and the next ad loads; a failed load (the test's doing) is retried.
     */
    @Test
    fun showAdRewardsAndReloads() {
        // Turns on SDK logging, so the purchase line checked below is written to the MgLog tag.
        DebugUtils.getInstance().enableLog(true)
        GameLaunch.waitFor({ GameLaunch.answers("SDKPlatform", "OnAdLoaded").isNotEmpty() }, 5000)
        // Only the next load fails, which is the reload after the show; the ad already loaded is
        // shown normally.
        MaxRewardedAd.failNextLoad()
        call("ShowAd", null)
        GameLaunch.idle()
        // Shown, rewarded and closed each reach the game exactly once, with value 1.
        for (func in listOf("OnAdShow", "OnAdReward", "OnAdClose")) assertEquals(func, listOf("1"), GameLaunch.answers("SDKPlatform", func))
        assertTrue(GameLaunch.answers("SDKPlatform", "IsReadyAd").isEmpty())
        assertTrue(ShadowLog.getLogsForTag("MgLog").any { it.msg == "logPurchase iaa_events  0.01 USD" })
        // The failed reload reports OnAdLoadFail and is retried, which gives the second
        // OnAdLoaded.
        GameLaunch.waitFor({ GameLaunch.answers("SDKPlatform", "OnAdLoadFail").isNotEmpty() }, 3000)
        GameLaunch.waitFor({ GameLaunch.answers("SDKPlatform", "OnAdLoaded").size == 2 }, 5000)
    }

    /** 6kwShare opens Facebook's share dialog; what it hands back reaches the game as 1 / 0 / -1. */
    @Test
    fun shareResultReachesGame() {
        // Android grants the manifest's INTERNET permission at install; Robolectric doesn't.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        // A result bundle with completionGesture post is what a posted share hands back.
        val posted = android.os.Bundle().apply { putString("completionGesture", "post") }
        // Each case pairs a result code, result arguments and an error with the value the game
        // should receive.
        for ((answer, expected) in listOf(
            Triple(Activity.RESULT_OK, posted, null) to "1",
            Triple(Activity.RESULT_CANCELED, null, FacebookOperationCanceledException()) to "0",
            Triple(Activity.RESULT_OK, null, FacebookException("network")) to "-1",
        )) {
            // had counts the earlier answers, so awaitAnswer returns this round's answer.
            val had = GameLaunch.answers("SDKPlatform", "6kwShare").size
            call("6kwShare", null)
            GameLaunch.idle()
            val dialog = shadowOf(game).nextStartedActivityForResult
            assertEquals(FacebookActivity::class.java.name, dialog.intent.component!!.className)
            // What FacebookActivity hands back when the user posts, closes the dialog, or it fails.
            val (code, args, error) = answer
            // The result intent is built from the args or the error and delivered as the result
            // for the same request.
            shadowOf(game).receiveResult(dialog.intent, code, NativeProtocol.createProtocolResultIntent(dialog.intent, args, error))
            assertEquals(expected, GameLaunch.awaitAnswer("SDKPlatform", "6kwShare", had, 3000))
        }
    }

    /** FCM hands the service a message (shown as a notification) and a new token (topic PUSH_RC). */
    @Test
    fun pushMessageBecomesNotification() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MgFirebaseMessagingService::class.java).create().get()
        val bundle = android.os.Bundle()
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", "Hello")
        bundle.putString("gcm.n.body", "A message")
        bundle.putString("CONFIG_STATE", "1")
        // The message is built from a raw bundle as FCM would deliver it; the notification is read
        // with no wait, so it is posted during this call.
        service.onMessageReceived(RemoteMessage(bundle))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // first() throws if nothing was posted.
        val posted = shadowOf(nm).allNotifications.first()
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("mg_push_fg", posted.channelId)

        // The new token leads to a topic operation in Firebase's shared preferences, which may be
        // written later, hence the wait for PUSH_RC in the queue.
        service.onNewToken("token-1")
        val topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        GameLaunch.waitFor({ topics.getString("topic_operation_queue", "")!!.contains("PUSH_RC") }, 3000)
    }

    /** The game's event reaches AppEventsPresenter, which hands it on with its channel ids (Facebook's app-event log shows it). */
    @Test
    fun gameEventReachesEachSink() {
        // Debug mode plus APP_EVENTS logging makes the Facebook SDK log each event it receives,
        // and ShadowLog captures that log.
        com.facebook.FacebookSdk.setIsDebugEnabled(true)
        com.facebook.FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.APP_EVENTS)
        // extendParams is a JSON string inside the JSON, hence the double escaping; its level of 3
        // appears in the logged event as the string "3".
        call("6kwEvent", "\"eventType\":\"guest_login\",\"eventValue\":\"\",\"extendParams\":\"{\\\"level\\\":3}\"")
        GameLaunch.idle()
        // single fails if guest_login was logged zero times or more than once.
        val event = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").map { it.msg }.single { it.contains("\"_eventName\":\"guest_login\"") }
        assertTrue(event, event.contains("\"level\":\"3\"") && event.contains("\"channelId\":\"1\""))
    }
}
