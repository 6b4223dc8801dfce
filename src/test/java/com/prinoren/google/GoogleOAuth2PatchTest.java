package com.prinoren.google;

import static com.dravirel.mrzj.GameLaunch.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.dravirel.mrzj.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

/**
 * Google login without Play services: GoogleOAuth2Patch's browser flow. Its token exchange goes to
 * Google's own host (a fixed address, no setting), so it is never reached here: the login runs on
 * a token an earlier exchange cached.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleOAuth2PatchTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        server.config.uiLogin.put("google", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cachedTokenLogsInAndLogoutUndoesIt() throws Exception {
        UnityPlayerActivity game = launchInited().get();

        // A token an earlier exchange cached logs in without the browser.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prinoren_sdk", 0);
        prefs.edit().putLong("GOOGLE_OAUTH2_PATCH_EXP", System.currentTimeMillis() + 3600_000L)
                .putString("GOOGLE_OAUTH2_PATCH_THIRDUID", "g-2002")
                .putString("GOOGLE_OAUTH2_PATCH_THIRDTOKEN", "cached-id-token").commit();
        GoogleSignInTest.loginHomeTapGoogle(game);
        JSONObject answer = new JSONObject(awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000));
        assertEquals(server.accounts.byThirdId(4, "g-2002").platformUId, answer.getString("uid"));

        // The game logs out: GooglePresenter.undoAuth drops the cached token.
        game.GameCallInto(call("SDKPlatform", "LoginOut", null));
        awaitAnswer("SDKPlatform", "LoginOut", 0, 5000);
        assertFalse(prefs.contains("GOOGLE_OAUTH2_PATCH_THIRDTOKEN"));
        assertFalse(prefs.contains("GOOGLE_OAUTH2_PATCH_EXP"));
    }
}
