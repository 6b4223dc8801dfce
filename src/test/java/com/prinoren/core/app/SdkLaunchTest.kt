/*
 * Walks through a fresh app start against an SDK server: a stale cached SDK config is seeded, the
 * game activity is launched without waiting for init, and the game's LoginRequest is sent early.
 * The test accepts the agreement page, agrees to the channel privacy while polling for the login
 * page, and then checks what init sent and cached. A second init through MgSDKManager, with a
 * listener built by reflection, shows the agreement is not asked again.
 */
package com.prinoren.core.app

import android.view.View
import com.dravirel.mrzj.GameLaunch
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.sdk.SdkApplication
import com.prinoren.sdk.entrance.MgSDKManager
import com.prinoren.sdk.entrance.listener.SdkListener
import com.prinoren.task.CommonDataDepot
import com.prinoren.ui.SdkUiActivity
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.SdkServer

/**
 * A user starts the app: launcher, game activity, splash, first-run agreement, SDK init against
 * the server stand-in, init success in the game's SDKDelegate, which then runs the login the game
 * asked for during the splash.
 */
@RunWith(RobolectricTestRunner::class)
class SdkLaunchTest {
    private val server = SdkServer()

    @Before
    fun setUp() {
        server.start(SdkServer.DEFAULT_PORT)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun appStartsAndSdkInitReachesTheGame() {
        // A cached config older than the server's version is fetched again and cached anew.
        SharedPreferencesUtils.setMap(mapOf("sdkConfigVersion" to 1, "sdkConfig" to """{"ui":{"loginBox":"CACHED"}}"""))
        // The cached version 1 is below the server's 2, so the cached loginBox value must be
        // replaced; the checks after login find it gone and version 2 stored.
        server.config.sdkConfigVersion = 2
        assertTrue(RuntimeEnvironment.getApplication() is SdkApplication)

        val game = GameLaunch.launch().get()
        game.GameCallInto(GameLaunch.call("SDKPlatform", "LoginRequest", null))
        assertEquals(2, GameLaunch.initStep())
        var agreement: android.app.Activity? = null
        // The long wait covers the splash that runs before the agreement page; the first page
        // found is kept.
        GameLaunch.waitFor({ if (agreement == null) agreement = GameLaunch.startNext(); agreement != null }, 30000)
        assertTrue(agreement is SdkUiActivity)
        agreement!!.findViewById<View>(ResourceUtil.findViewIdByName("agreement_accept")).performClick()
        var login: android.app.Activity? = null
        // The channel privacy step is retried on every poll, because the login page only appears
        // after it.
        GameLaunch.waitFor({ GameLaunch.agreeChannelPrivacy(); if (login == null) login = GameLaunch.startNext(); login != null }, 20000)
        assertEquals("TAG_PAGE_LOGIN_HOME", (login as SdkUiActivity).getCurFragment()!!.tag)

        // Init sent the device id the app stored (encoded) when it started.
        val deviceId = BasicInfo.getInstance().deviceId
        assertNotNull(server.devices[deviceId])
        assertEquals(deviceId, Base64Coder.decodeAndUnCompress(SharedPreferencesUtils.getString("adDeviceId"), true))
        assertNull(CommonDataDepot.sdkConfigLiveData.value!!.ui!!.loginBox)
        assertEquals(2, SharedPreferencesUtils.getInt("sdkConfigVersion"))

        // The agreement is accepted once: a later SDK start goes straight to init success.
        var inited = false
        // A dynamic proxy implements the listener: every call returns null, and only onInitSuccess
        // sets the flag.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SdkListener::class.java)) { _, m, _ ->
            if (m.name == "onInitSuccess") inited = true
            null
        } as SdkListener
        MgSDKManager.instance.init(game, listener)
        GameLaunch.waitFor({ inited }, 5000)
        // No agreement page opens on the second init.
        assertNull(GameLaunch.startNext())
    }
}
