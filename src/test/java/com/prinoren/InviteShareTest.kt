/*
 * Checks the invite share from start to finish, with a fresh SDK server per test and the game
 * launched with the SDK already initialized. The test waits for init to have written
 * shareInvite.png to the cache, asks the SDK manager to share the code ABC123, and reads the
 * chooser intent that Robolectric recorded for the game activity.
 */
package com.prinoren

import android.content.Intent
import com.dravirel.mrzj.GameLaunch
import com.dravirel.mrzj.UnityPlayerActivity
import com.prinoren.sdk.entrance.MgSDKManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.SdkServer
import java.io.File

/**
 * The invite share after the SDK's init, which saves the config's invite picture. Its own class:
 * init runs once per JVM, and each test has its own cache folder.
 */
@RunWith(RobolectricTestRunner::class)
class InviteShareTest {
    private lateinit var server: SdkServer
    private lateinit var game: UnityPlayerActivity

    @Before
    fun setUp() {
        server = SdkServer()
        server.start(SdkServer.DEFAULT_PORT)
        game = GameLaunch.launchInited().get()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** The invite share: the config's picture (saved at init) with the code drawn on, shared as ABC123.png. */
    @Test
    fun inviteShareSharesTheCodeOnThePicture() {
        // Sharing before init has saved the picture would leave nothing to draw on, so the test
        // waits up to five seconds for the file to appear.
        GameLaunch.waitFor({ File(game.cacheDir, "shareInvite.png").exists() }, 5000)
        MgSDKManager.instance.shareInviteCode("ABC123")
        GameLaunch.waitFor({ shadowOf(game).peekNextStartedActivity() != null }, 5000)
        val chooser = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent, whose stream extra carries the image and whose
        // text extra carries the English invite text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val image = share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("ABC123.png", image.lastPathSegment)
        assertEquals(server.config.inviteText["en"], share.getStringExtra(Intent.EXTRA_TEXT))
        // A non-empty file named after the code shows the drawn picture was actually written, and
        // not only named in the intent.
        assertTrue(File(game.cacheDir, "ABC123.png").length() > 0)
    }
}
