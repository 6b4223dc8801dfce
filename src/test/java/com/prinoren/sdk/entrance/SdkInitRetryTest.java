/*
 * Checks how the app recovers when SDK init fails. With no server listening, the launched game
 * ends on an AlertDialog whose positive button opens Wi-Fi settings and whose negative button
 * tries again. awaitInitFailedDialog clears the first-run agreement and the channel privacy step
 * on every check until a new AlertDialog shows, then asserts its message and that init has not
 * advanced. The server starts only before the last try, so every earlier attempt gets no answer.
 */
package com.prinoren.sdk.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;

import com.dravirel.mrzj.GameLaunch;
import com.dravirel.mrzj.UnityPlayerActivity;
import com.prinoren.core.common.constant.CommonStatusCode;
import com.prinoren.core.common.util.ResourceUtil;
import com.prinoren.core.common.util.SharedPreferencesUtils;
import com.prinoren.task.CommonDataDepot;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.SdkServer;

/** The app starts while the server is down: the init-failed dialog, its network button, "try again". */
@RunWith(RobolectricTestRunner.class)
public class SdkInitRetryTest {
    private final SdkServer server = new SdkServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /** The init-failed dialog once it shows (the StarCore privacy dialog is no AlertDialog). */
    private static AlertDialog awaitInitFailedDialog(Dialog before) {
        // Each pass accepts a first-run agreement page if one was started, answers the channel
        // privacy step, then checks the latest dialog. Passing before makes the wait ignore that
        // old dialog by reference; with null, any showing AlertDialog ends the wait.
        GameLaunch.waitFor(() -> {
            Activity agreement = GameLaunch.startNext();
            if (agreement != null) {
                agreement.findViewById(ResourceUtil.findViewIdByName("agreement_accept")).performClick();
                GameLaunch.idle();
            }
            GameLaunch.agreeChannelPrivacy();
            Dialog d = ShadowDialog.getLatestDialog();
            return d != before && d instanceof AlertDialog && d.isShowing();
        }, 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The no-answer result's message (5 characters or more) is shown as is.
        assertEquals(CommonStatusCode.FAIL_NORESPONE.getDes(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Init must not have reached step 1, which the retry at the end waits for.
        assertEquals(0, GameLaunch.initStep());
        return dialog;
    }

    @Test
    public void failedInitOffersNetworkSettingsAndTryAgain() throws Exception {
        // The cached config is as new as the server's: it is used, not fetched.
        Map<String, Object> cache = new HashMap<>();
        cache.put("sdkConfigVersion", 3);
        cache.put("sdkConfig", "{\"ui\":{\"loginBox\":\"CACHED\"}}");
        SharedPreferencesUtils.setMap(cache);
        server.config.sdkConfigVersion = 3;

        // The test uses launch and not launchInited, because init is expected to fail here.
        ActivityController<UnityPlayerActivity> game = GameLaunch.launch();
        AlertDialog dialog = awaitInitFailedDialog(null);

        // The network button opens the Wi-Fi settings; back in the game, init runs again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameLaunch.idle();
        // The settings intent is looked up among the application's started activities.
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Pausing and resuming the controller brings the game back as if from settings, and with
        // the server still down the second init fails as well.
        game.pause().resume();
        AlertDialog again = awaitInitFailedDialog(dialog);
        // This must be a new dialog object, not the first one shown again.
        assertNotSame(dialog, again);

        // The server is started only now, so just the try-again attempt can reach it.
        server.start(SdkServer.DEFAULT_PORT);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The channel privacy step is answered on every pass, as in awaitInitFailedDialog.
        GameLaunch.waitFor(() -> {
            GameLaunch.agreeChannelPrivacy();
            return GameLaunch.initStep() == 1;
        }, 20000);
        // CACHED was only ever put in the seeded cache, so the retried init took its config from
        // there.
        assertEquals("CACHED", CommonDataDepot.getSdkConfigLiveData().getValue().getUi().getLoginBox());
    }
}
