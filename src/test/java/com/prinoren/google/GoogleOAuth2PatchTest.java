/*
 * Runs Google login through the browser-based patch, with the SDK server offering the Google
 * button. The test captures the intent the login page starts, builds GoogleOAuth2PatchActivity
 * from it by hand, and checks the consent intent it passes on to the browser. Pausing and resuming
 * without a redirect cancels the login. A token written straight into the SDK's preferences then
 * logs in without the browser, and the game's logout removes it again.
 */
package com.prinoren.google;

import static com.dravirel.mrzj.GameLaunch.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.dravirel.mrzj.UnityPlayerActivity;
import com.prinoren.core.common.constant.PlatformDef;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

/**
 * Google login without Play services: GoogleOAuth2Patch's browser flow. The consent page opens in
 * the browser; its token exchange goes to Google's own host (a fixed address, no setting), so it is
 * never reached here: the login then runs on a token an earlier exchange cached.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleOAuth2PatchTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        // Adds Google to the server's login UI config, so login home shows its button.
        server.config.uiLogin.put("google", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void browserFlowAndCachedTokenLoginAndLogout() throws Exception {
        UnityPlayerActivity game = launchInited().get();

        // No cached token: the patch activity opens Google's consent page in the browser; coming
        // back without a redirect cancels, and the page stays on login home.
        com.prinoren.ui.SdkUiActivity ui = GoogleSignInTest.loginHomeTapGoogle(game);
        // A one-element array lets the lambda keep the first intent it finds, because Java lambdas
        // cannot assign local variables.
        android.content.Intent[] started = new android.content.Intent[1];
        waitFor(() -> started[0] != null
                || (started[0] = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        assertEquals("com.prinoren.action.googleOAuth2Patch", started[0].getAction());
        // Robolectric only records started intents, so the patch activity is built and set up by
        // hand from the captured one.
        org.robolectric.android.controller.ActivityController<GoogleOAuth2PatchActivity> patch =
                org.robolectric.Robolectric.buildActivity(GoogleOAuth2PatchActivity.class, started[0]).setup();
        android.content.Intent browser = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://accounts.google.com/o/oauth2/auth?"));
        // The consent request carries a PKCE code challenge.
        assertTrue(browser.getDataString().contains("code_challenge="));
        // Pausing and resuming stands in for coming back from the browser with no redirect, which
        // finishes the patch activity.
        patch.pause().resume();
        waitFor(() -> patch.get().isFinishing(), 5000);
        waitFor(() -> ui.getCurFragment() instanceof com.prinoren.ui.fragment.LoginHomeFragment && !ui.isFinishing(), 5000);
        // After the cancel, no LoginRequest answer reaches the game.
        assertTrue(answers("SDKPlatform", "LoginRequest").isEmpty());

        // A token an earlier exchange cached logs in without the browser.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prinoren_sdk", Context.MODE_PRIVATE);
        // The expiry is set an hour ahead, and commit writes synchronously, so the values are in
        // place before the tap.
        prefs.edit().putLong("GOOGLE_OAUTH2_PATCH_EXP", System.currentTimeMillis() + 3600_000L)
                .putString("GOOGLE_OAUTH2_PATCH_THIRDUID", "g-2002")
                .putString("GOOGLE_OAUTH2_PATCH_THIRDTOKEN", "cached-id-token").commit();
        ui.findViewById(com.prinoren.core.common.util.ResourceUtil.findViewIdByName("btn_login_google")).performClick();
        JSONObject answer = new JSONObject(awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000));
        // The uid in the answer is that of the account the server keeps for Google user g-2002.
        assertEquals(server.accounts.byThirdId(PlatformDef.GP.getPlatformId(), "g-2002").platformUId, answer.getString("uid"));

        // The game logs out: GooglePresenter.undoAuth drops the cached token.
        game.GameCallInto(call("SDKPlatform", "LoginOut", null));
        awaitAnswer("SDKPlatform", "LoginOut", 0, 5000);
        assertFalse(prefs.contains("GOOGLE_OAUTH2_PATCH_THIRDTOKEN"));
        assertFalse(prefs.contains("GOOGLE_OAUTH2_PATCH_EXP"));
    }
}
