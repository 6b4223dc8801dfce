/*
 * Runs the game's RequestAudioPermission call through the SDK to the permission library on a
 * launched game activity. It checks what UnityPlayer was sent back: 1 when the microphone is
 * granted, 0 after a failure. Robolectric plays the system: permissions are granted or denied on
 * the application, and the library's PermissionActivity is built from the intent the game started.
 * Its onRequestPermissionsResult is then called by hand. setUp clears the activities and messages
 * left by the launch, so each case sees only its own. answerSystemRequest must follow a call that
 * started a PermissionActivity.
 */
package com.seltezo.permission.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dravirel.mrzj.GameLaunch;
import com.dravirel.mrzj.UnityPlayerActivity;
import com.seltezo.permission.listener.authListener;
import com.unity3d.player.UnityPlayer;
import com.yanzhenjie.permission.PermissionActivity;
import com.yanzhenjie.permission.runtime.PermissionRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.SdkServer;

/**
 * The game's RequestAudioPermission (SDKDelegate -> SYAUTH.requestPermissionCustom over the served
 * AndPermission library) on the running game activity, and SYAUTH's once-only policy.
 */
@RunWith(RobolectricTestRunner.class)
public class SyauthTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * The same JSON the game passes to GameCallInto; the answer returns with the same module and
     * func.
     */
    private static final String REQUEST = "{\"module\":\"SDKPlatform\",\"func\":\"RequestAudioPermission\"}";
    private SdkServer server;
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.start(SdkServer.DEFAULT_PORT);
        // launch rather than launchInited: these cases need only the game activity and the SDK
        // call.
        game = GameLaunch.launch().get();
        // Drops whatever the launch started and sent, so getNextStartedActivity and answers() see
        // only this case's work.
        drainStartedActivities();
        UnityPlayer.clearSentMessages();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void drainStartedActivities() {
        // Pops started intents until none is left.
        while (shadowOf(game).getNextStartedActivity() != null) {
        }
    }

    /** What the game was told about RequestAudioPermission, oldest first. */
    private static List<String> answers() throws Exception {
        List<String> values = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
            JSONObject json = new JSONObject(m.message);
            // Other messages the game was sent are skipped; a permission answer must come under
            // the SDKPlatform module.
            if (json.getString("func").equals("RequestAudioPermission")) {
                assertEquals("SDKPlatform", json.getString("module"));
                values.add(json.getString("value"));
            }
        }
        return values;
    }

    private void gameAsks() {
        game.GameCallInto(REQUEST);
        // Runs the work the SDK posted for the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The library's PermissionActivity, started for the request, asks the system; the user answers. */
    private void answerSystemRequest(boolean grant) {
        Intent next = shadowOf(game).getNextStartedActivity();
        assertNotNull("no permission request was started", next);
        // The request must go through the library's PermissionActivity, built below from that same
        // intent.
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // create() makes the activity ask for the permissions named in the intent, recorded by its
        // shadow.
        PermissionActivity bridge = Robolectric.buildActivity(PermissionActivity.class, next).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        assertEquals(MIC, request.requestedPermissions[0]);
        // A new int array is all 0, which is PERMISSION_GRANTED, so only the deny branch fills it.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The application's own permission state is set to match the results, so later checks
            // by the library agree with them.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets delayed callbacks after the result run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drainStartedActivities(); // the system's own permission screen that the bridge opened
    }

    @Test
    public void grantedAtOnce() throws Exception {
        // Already granted: the answer is 1 at once and no PermissionActivity is started.
        shadowOf(app()).grantPermissions(MIC);
        gameAsks();
        assertEquals(List.of("1"), answers());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void grantedOnRequest() throws Exception {
        // Nothing is answered while the system request is open.
        gameAsks();
        assertTrue(answers().isEmpty());
        answerSystemRequest(true);
        assertEquals(List.of("1"), answers());
    }

    @Test
    public void deniedThenTheDialogsButtonAsksAgain() throws Exception {
        // Rationale on: the denial is treated as one the user can be asked about again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        gameAsks();
        answerSystemRequest(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // That dialog has only its negative button, labelled confirm; the positive one is hidden.
        assertEquals("confirm", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // The game gets no answer until the dialog is closed.
        assertTrue(answers().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // onFail code 2
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0"), answers());
        // setRepeatRequest(true): the request runs again, and this time the user allows it.
        answerSystemRequest(true);
        assertEquals(List.of("0", "1"), answers());
    }

    @Test
    public void deniedForGoodShowsTheSettingsDialog() throws Exception {
        // Rationale off after a denial: the user said no for good, so the dialog offers the
        // settings screen.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(MIC, false);
        gameAsks();
        answerSystemRequest(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("go to setting", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Closing the settings dialog gives the game a single 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // onFail code 3
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0"), answers());
    }

    @Test
    public void onceOnlyRemembersADenial() {
        final List<String> results = new ArrayList<>();
        // Records each callback, noting whether reject got a request object.
        authListener auth = new authListener() {
            @Override
            public void success() {
                results.add("success");
            }

            @Override
            public void reject(PermissionRequest request) {
                results.add(request == null ? "reject:null" : "reject:request");
            }
        };
        // The first call asks the system; the denial gives reject with a request and is remembered
        // as deny-all.
        SYAUTH.requestPermissionOnceOnly(game, auth, MIC);
        answerSystemRequest(false);
        assertEquals(List.of("reject:request"), results);
        assertTrue(SYAUTH.isUserPermissionDenyAll(game, MIC));

        // Remembered: no prompt this time.
        SYAUTH.requestPermissionOnceOnly(game, auth, MIC);
        // The second call rejects with a null request, starts no activity, and the permission
        // stays ungranted.
        assertEquals(List.of("reject:request", "reject:null"), results);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(SYAUTH.hasPermission(game, MIC));
    }
}
