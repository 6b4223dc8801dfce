// Stand-in for the Unity engine host (com.unity3d.player.UnityPlayer), which comes only with a Unity
// export and can't be had here. A plain FrameLayout that takes every call EngineActivity makes and
// records each UnitySendMessage (what the game would receive), so tests and examples can read it.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /** One message sent to the game: UnitySendMessage(gameObject, method, message). */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    private static final List<Message> sentMessages = new ArrayList<>();

    private boolean paused = true;

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Called from any thread; each message is kept in order and printed. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message m = new Message(gameObject, method, message);
        synchronized (sentMessages) {
            sentMessages.add(m);
        }
        System.out.println("UnitySendMessage " + m);
    }

    /** Every message the game received so far, oldest first. */
    public static List<Message> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void destroy() {
        paused = true;
        removeAllViews();
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void newIntent(Intent intent) {
        Log.d(TAG, "newIntent " + intent);
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged " + newConfig);
    }

    /** The engine takes every input event while it runs, and none while paused or destroyed. */
    public boolean injectEvent(InputEvent event) {
        // The event is ignored and the answer is only the paused flag, which onResume clears and
        // onPause and destroy set, whereas Unity hands the event to the engine.
        return !paused;
    }
}
