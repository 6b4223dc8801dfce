/*
 * Single path from Java back to the game, used by the battery and photo code among others; it also
 * sets the crash reporter's user id.
 */
package Common;

import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The way back from Java to the game. Every answer goes to one receiver object in the game as
 * UnitySendMessage(GAME_OBJECT, METHOD, {"module":..,"func":..,"value":..}), the same module and
 * func names the game used in its call. Safe to call from any thread.
 */
public class EngineCallback {
    private static final String TAG = "EngineCallback";
    public static final String GAME_OBJECT = "EngineCallback";
    public static final String METHOD = "OnCallback";

    /**
     * Synchronized on the class, so messages from different threads are built, logged and sent
     * whole, one after another.
     */
    public static synchronized void Do(String module, String func, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("module", module);
            json.put("func", func);
            // A null value becomes an empty string, so the value field is always present.
            json.put("value", value == null ? "" : value);
            Log.i(TAG, "Do " + json);
            UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, json.toString());
        } catch (JSONException e) {
            // When the JSON can't be built, the game receives nothing; the error is only logged.
            Log.e(TAG, "Do " + module + "/" + func, e);
        }
    }

    /** Crash reports from now on carry this user, e.g. "S1,Hero" (server, role). */
    public static void SetCrashReportUser(String user) {
        CrashReport.setUserId(user);
    }
}
