/*
 * Drives a Google login from end to end under Robolectric. setUp starts the local SdkServer with
 * the Google login switched on, and the test installs a Play services package, launches an
 * initialised game and uses loginHomeTapGoogle to reach the Google button. awaitSignInIntent takes
 * the sign-in request off the login activity's shadow. The test answers that request twice through
 * receiveResult, first with a cancel status and then with an account. Each outcome is checked
 * through the current fragment, the finishing flag, the latest toast, the answers the game got and
 * the server's account store.
 */
package com.prinoren.google;

import static com.dravirel.mrzj.GameLaunch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;

import com.dravirel.mrzj.UnityPlayerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.prinoren.core.common.constant.PlatformDef;
import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.google.constant.GpConfig;
import com.prinoren.ui.SdkUiActivity;
import com.prinoren.ui.fragment.LoginHomeFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.SdkServer;

/**
 * Google login from the login home page's Google button. Play services can't be had: the test
 * installs a package of its name and answers the sign-in intent as Play services would.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        // Set before the test launches the app, so the config the SDK reads at init already offers
        // the Google button that loginHomeTapGoogle taps.
        server.config.uiLogin.put("google", true);
    }

    @After
    public void tearDown() {
        // Every test starts a fresh server on the fixed DEFAULT_PORT, so it is stopped here to
        // free that port for the next test.
        server.stop();
    }

    /** The game asks for login; the player ticks the agreement and taps Google on login home. */
    static SdkUiActivity loginHomeTapGoogle(UnityPlayerActivity game) {
        // Static and package-visible so other tests can reuse it. The null extra sends
        // LoginRequest with no data, idle runs the posted work, and startNext starts the page the
        // SDK asked for, which must open on login home.
        game.GameCallInto(call("SDKPlatform", "LoginRequest", null));
        idle();
        SdkUiActivity ui = (SdkUiActivity) startNext();
        assertTrue(ui.getCurFragment() instanceof LoginHomeFragment);
        ((CheckBox) ui.findViewById(ResourceUtil.findViewIdByName("checkbox_agreement"))).setChecked(true);
        ui.findViewById(ResourceUtil.findViewIdByName("btn_login_google")).performClick();
        return ui;
    }

    /** The sign-in intent the app started for its result. */
    private static ShadowActivity.IntentForResult awaitSignInIntent(Activity ui) {
        // A one-slot array is used because a Java lambda can only capture effectively final
        // locals. Each getNextStartedActivityForResult call takes one recorded start off the
        // queue, so starts with another request code are dropped, and once found the slot stays
        // set.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult r = shadowOf(ui).getNextStartedActivityForResult();
            if (r != null && r.requestCode == GpConfig.RC_SIGN_IN) found[0] = r;
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    @Test
    public void signInResultLogsInAndCancelReturnsToLoginHome() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // Done before launchInited, so the package is already present when the SDK starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        UnityPlayerActivity game = launchInited().get();

        // Cancelled in Play services' sign-in page: the app stays on login home, the game gets nothing.
        SdkUiActivity ui = loginHomeTapGoogle(game);
        ShadowActivity.IntentForResult signIn = awaitSignInIntent(ui);
        // Checks that the SDK handed sign-in to the library's own hub activity, so the result
        // extras set below are the ones that library reads.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        // receiveResult hands the intent to the activity's onActivityResult as if the started page
        // had returned it.
        shadowOf(ui).receiveResult(signIn.intent, Activity.RESULT_CANCELED, cancelled);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        // The toast text doubles as the assertion message, and it must contain the status code's
        // digits.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(String.valueOf(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertTrue(ui.getCurFragment() instanceof LoginHomeFragment);
        assertFalse(ui.isFinishing());
        // No LoginRequest answer was recorded, so a cancel leaves the game's request open.
        assertTrue(answers("SDKPlatform", "LoginRequest").isEmpty());

        // Signed in: the account parcelled under the library's key reaches the server and the game.
        ui.findViewById(ResourceUtil.findViewIdByName("btn_login_google")).performClick();
        signIn = awaitSignInIntent(ui);
        // expirationTime is in epoch seconds: currentTimeMillis divided by 1000, plus 3600, puts
        // it one hour ahead, so the account is not expired.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-1001\",\"tokenId\":\"id-token-1001\","
                + "\"email\":\"p@example.com\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"o-1001\",\"grantedScopes\":[\"email\",\"openid\"]}");
        shadowOf(ui).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // Index 0 is this test's first LoginRequest answer, since the cancel produced none.
        JSONObject answer = new JSONObject(awaitAnswer("SDKPlatform", "LoginRequest", 0, 10000));
        // The server keys the account by the Google platform id and the account id g-1001, and
        // that account's platformUId must be the uid the game got.
        assertEquals(server.accounts.byThirdId(PlatformDef.GP.getPlatformId(), "g-1001").platformUId, answer.getString("uid"));
        // Unlike the cancel, a success closes the SDK page.
        assertTrue(ui.isFinishing());
    }
}
