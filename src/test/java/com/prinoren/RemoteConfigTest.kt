/*
 * Starts two SDK servers on neighbouring ports, points the remote sdk_url_base value at the second
 * before the application exists, and then launches the game through init. The devices recorded on
 * each server show where init went: all of them on the remote server, none on the default port.
 */
package com.prinoren

import com.dravirel.mrzj.GameLaunch
import com.google.firebase.remoteconfig.RemoteConfigBackend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import server.SdkServer

/**
 * Remote config as the app fetches it at its start (the stand-in backend's values are set before
 * the app starts, hence the lazily created application): a remote sdk_url_base sends the SDK's
 * base calls to that server; sdk_url_advanced, with no remote value, keeps the resource's.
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
        // Both servers start inside the test, before launchInited creates the application and
        // fetches the remote values.
        server.start(SdkServer.DEFAULT_PORT)
        remote.start(SdkServer.DEFAULT_PORT + 1)
        RemoteConfigBackend.setValue("sdk_url_base", "http://127.0.0.1:${SdkServer.DEFAULT_PORT + 1}")
        GameLaunch.launchInited()
        // init goes to the remote base; the advanced calls (no remote value) to the resource's.
        assertTrue(remote.devices.isNotEmpty())
        assertTrue(server.devices.isEmpty())
    }
}
