package com.dravirel.mrzj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prinoren.core.app.SdkLaunchActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game activity as the app does: the launcher, then the intent it sends
 * (action com.prinoren.action.main). The SDK server stand-in must be running.
 */
public final class GameLaunch {
    private GameLaunch() {
    }

    public static ActivityController<UnityPlayerActivity> launch() {
        forgetFileProviderRoots();
        Robolectric.buildActivity(SdkLaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.prinoren.action.main", main.getAction());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, main).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return game;
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, but every Robolectric test has
     * its own data folders: drop the roots of an earlier test (a real device's folders never move).
     */
    public static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            synchronized (cache.get(null)) {
                ((java.util.Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
