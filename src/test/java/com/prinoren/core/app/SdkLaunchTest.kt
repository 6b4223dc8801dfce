package com.prinoren.core.app

import android.os.Looper
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.sdk.SdkApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The manifest's application and launcher: device id, then the jump to the game activity. */
@RunWith(RobolectricTestRunner::class)
class SdkLaunchTest {

    @Test
    fun applicationStoresAnEncodedDeviceId() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SdkApplication)
        // genDeviceId looks the id up on the IO dispatcher and stores it on the main thread.
        var stored = ""
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            stored = SharedPreferencesUtils.getString("adDeviceId")
            if (stored.isNotEmpty()) break
            Thread.sleep(50)
        }
        assertFalse(stored.isEmpty())
        assertEquals(Base64Coder.decodeAndUnCompress(stored, true), BasicInfo.getInstance().deviceId)
    }

    @Test
    fun launcherStartsTheGameActivityByAction() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SdkLaunchActivity::class.java).setup()
        // No notch answer is stored yet, so the jump waits 360 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val next = shadowOf(app).nextStartedActivity
        assertEquals("com.prinoren.action.main", next.action)
        assertEquals(app.packageName, next.`package`)
    }
}
