/*
 * Helpers the tests share to bring the game up under Robolectric and talk to it. launch runs the
 * launcher activity, takes the intent it starts and builds UnityPlayerActivity from that intent;
 * launchInited then keeps starting requested activities and accepting consent screens until
 * SDKDelegate's init step reaches 1. waitFor is the common pump: it alternates short real sleeps
 * with main-looper time, so that background threads and posted callbacks both make progress.
 * answers and awaitAnswer read UnityPlayer's recorded messages, and the reflection helpers read or
 * reset static state that would otherwise carry over between tests.
 */
package com.dravirel.mrzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.prinoren.core.app.SdkLaunchActivity;
import com.tencent.bugly.crashreport.CrashReport;
import Common.EngineCallback;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SdkServer;

/**
 * Plays the host's part in tests: starts the game activity as the app does (the launcher, then
 * the intent it sends, action com.prinoren.action.main), starts the activities the app asks for,
 * runs the main looper while the app's IO threads work, and reads what the game received through
 * the Unity stand-in. The SDK server stand-in must be running.
 */
public final class GameLaunch {
    private GameLaunch() {
    }

    public static ActivityController<UnityPlayerActivity> launch() {
        // Done before any activity starts, so that FileProvider builds its roots from this test's
        // folders.
        forgetFileProviderRoots();
        // Bugly starts with the game activity: its uploads go to the loopback server stand-in.
        CrashReport.setServerUrl("http://127.0.0.1:" + SdkServer.DEFAULT_PORT + "/rqd/async");
        // setup creates, starts and resumes the launcher; 400 ms of looper time then runs any
        // delayed start it scheduled, and if nothing was started, main is null and getAction
        // throws.
        Robolectric.buildActivity(SdkLaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.prinoren.action.main", main.getAction());
        // The game activity is built from that same intent, so it sees whatever extras the
        // launcher put on it.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, main).setup();
        // Bugly's crash capture would report a crash to a host no setting redirects: off.
        CrashReport.closeCrashReport();
        // Another 500 ms lets what the game scheduled during setup run before the controller is
        // handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return game;
    }

    /** Launches the game and waits until the SDK's init reached the game (splash, agreement, server). */
    public static ActivityController<UnityPlayerActivity> launchInited() {
        ActivityController<UnityPlayerActivity> game = launch();
        // Each round starts whatever the app asked for, accepts the agreement if one appeared,
        // agrees to the privacy dialog and checks the init step, for at most 15 s.
        waitFor(() -> {
            Activity agreement = startNext();
            if (agreement != null) acceptAgreement(agreement);
            agreeChannelPrivacy();
            return initStep() >= 1;
        }, 15000);
        return game;
    }

    /** SDKDelegate's init step: 0 before the SDK's init success reached it, then 1 (2 while a login waits). */
    public static int initStep() {
        try {
            // Reads a private static field by name; a missing field becomes an AssertionError, so
            // the test fails at once instead of waiting out the timeout.
            java.lang.reflect.Field f = SDKDelegate.class.getDeclaredField("initStep");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Agrees to the StarCore channel's privacy dialog when it shows. */
    public static void agreeChannelPrivacy() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns early unless the latest dialog is on screen, so it can be called on every round
        // of a wait loop.
        if (dialog == null || !dialog.isShowing()) return;
        com.fenrotec.view.PrivaceDialogLayout layout = find(dialog.getWindow().getDecorView(), com.fenrotec.view.PrivaceDialogLayout.class);
        if (layout != null) {
            // Clicking the right button is how the dialog is agreed to; idle then runs what the
            // click posted.
            layout.getRightButton().performClick();
            idle();
        }
    }

    /** The first view of the given class in a view tree. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> cls) {
        // A depth-first walk with children in index order, so the first match in pre-order wins;
        // null when no view matches.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the first-run agreement's accept button. */
    private static void acceptAgreement(Activity ui) {
        android.view.View accept = ui.findViewById(
                com.prinoren.core.common.util.ResourceUtil.findViewIdByName("agreement_accept"));
        // The id is looked up by resource name; if the activity has no such view, nothing is
        // clicked.
        if (accept != null) {
            accept.performClick();
            idle();
        }
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets real time pass for IO threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock deadline: each round sleeps 20 ms for other threads and runs 50 ms of looper
        // time, so looper time runs ahead of real time; a 15000 ms limit allows at most about 750
        // rounds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops; the assertion below still
                // decides whether the wait passed.
                Thread.currentThread().interrupt();
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked again after the loop, so a condition first met in the last round still passes.
        assertTrue("condition not met in " + timeoutMillis + " ms", condition.getAsBoolean());
    }

    /**
     * Starts the next activity the app asked for, as the system would (resolving an implicit
     * intent through the manifest), or returns null when none was asked for.
     */
    public static Activity startNext() {
        // Each call removes one started intent, so repeated calls walk through the app's requests
        // one at a time.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<?> cls;
            // An explicit component names the class; otherwise the manifest resolves the action,
            // and a null ResolveInfo fails the test.
            if (intent.getComponent() != null) {
                cls = Class.forName(intent.getComponent().getClassName());
            } else {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                assertNotNull("no activity for " + intent, info);
                cls = Class.forName(info.activityInfo.name);
            }
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's JSON call {"module":..,"func":..,extra}. */
    public static String call(String module, String func, String extra) {
        // extra is raw JSON members without braces and goes in as is: call("SDKPlatform",
        // "LoginRequest", null) gives {"module":"SDKPlatform","func":"LoginRequest"}.
        return "{\"module\":\"" + module + "\",\"func\":\"" + func + "\"" + (extra == null ? "" : "," + extra) + "}";
    }

    /** Values the game received for module/func through EngineCallback, oldest first. */
    public static List<String> answers(String module, String func) {
        List<String> values = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getSentMessages()) {
            // Every recorded message must target EngineCallback's game object and method; any
            // other message fails the test.
            assertEquals(EngineCallback.GAME_OBJECT, m.gameObject);
            assertEquals(EngineCallback.METHOD, m.method);
            try {
                JSONObject json = new JSONObject(m.message);
                if (json.getString("module").equals(module) && json.getString("func").equals(func)) {
                    values.add(json.getString("value"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return values;
    }

    /** Waits for the game's next answer to module/func after the ones it already had. */
    public static String awaitAnswer(String module, String func, int had, long timeoutMillis) {
        // had is the number of answers before the call, so the answer at index had is the first
        // new one: with had 2, the third answer is returned.
        waitFor(() -> answers(module, func).size() > had, timeoutMillis);
        return answers(module, func).get(had);
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, but every Robolectric test has
     * its own data folders: drop the roots of an earlier test (a real device's folders never move).
     */
    public static void forgetFileProviderRoots() {
        try {
            // Reflection on the private field sCache; if the field is absent, the test fails with
            // AssertionError.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            // The clear is done while holding the map's own monitor, the lock FileProvider takes
            // on this cache.
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
