package com.prinoren

import com.dravirel.mrzj.GameLaunch
import com.google.firebase.remoteconfig.RemoteConfigBackend
import com.prinoren.sdk.entrance.MgSDKManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import server.SdkServer

/**
 * Remote config as the app fetches it at its start (the stand-in backend's values are set before
 * the app starts, hence the lazily created application): a remote sdk_url_base sends the SDK's
 * base calls to that server; keys without a remote value give the caller's default.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemoteConfigTest {
    private val server = SdkServer()
    private val remote = SdkServer()

    @After
    fun tearDown() {
        server.stop()
        remote.stop()
    }

    @Test
    fun configWithAndWithoutRemoteValue() {
        server.start(SdkServer.DEFAULT_PORT)
        remote.start(SdkServer.DEFAULT_PORT + 1)
        RemoteConfigBackend.setValue("sdk_url_base", "http://127.0.0.1:${SdkServer.DEFAULT_PORT + 1}")
        RemoteConfigBackend.setValue("max_level", "42")
        GameLaunch.launchInited()
        // init goes to the remote base; the advanced calls (no remote value) to the resource's.
        assertTrue(remote.devices.isNotEmpty())
        assertTrue(server.devices.isEmpty())
        assertEquals(42L, MgSDKManager.instance.getConfig("max_level", "LONG", 0L))
        assertEquals("fallback", MgSDKManager.instance.getConfig("no_such_key", "STRING", "fallback"))
    }
}
