/*
 * Keeps one static receiver for the battery broadcast, created in InitBatteryState and removed in
 * UnRegisterReceiver. Both are synchronized on the class, so a registration and a removal can't
 * interleave. The receiver turns each broadcast into a percentage and a status. It forwards them
 * only when either differs from the last pair sent, which lastLevel and lastStatus remember
 * between broadcasts.
 */
package Device;

import Common.EngineCallback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the battery to the game: on registration (the battery broadcast is sticky, so the current
 * state comes at once) and on every change of level or status, as
 * EngineCallback.Do("BatteryModule", "BatteryState", {"level":0-100,"status":BatteryManager.BATTERY_STATUS_*}).
 */
public class BatteryData {
    private static final String TAG = "BatteryData";
    /**
     * Null when no receiver is registered here.
     */
    private static BroadcastReceiver batteryReceiver;
    /**
     * -1 so that the first broadcast after registering is normally reported.
     */
    private static int lastLevel = -1;
    private static int lastStatus = -1;

    /** Registers the receiver; a receiver from an earlier call is replaced, so only one reports. */
    public static synchronized void InitBatteryState(Activity activity) {
        UnRegisterReceiver(activity);
        // Reset so the new receiver's first, sticky broadcast is sent even if nothing changed
        // since the old receiver's last report.
        lastLevel = -1;
        lastStatus = -1;
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Scaled to 0-100: level 45 on scale 50 gives 45*100/50 = 90. A missing level or a
                // scale of 0 or less gives -1.
                int percent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The broadcast also fires for changes the game isn't told about, such as
                // temperature or voltage; those are dropped here.
                if (percent == lastLevel && status == lastStatus) {
                    return;
                }
                lastLevel = percent;
                lastStatus = status;
                try {
                    JSONObject json = new JSONObject();
                    json.put("level", percent);
                    json.put("status", status);
                    EngineCallback.Do("BatteryModule", "BatteryState", json.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "onReceive", e);
                }
            }
        };
        // Without a handler argument, onReceive runs on the main thread. The same activity must
        // later be passed to UnRegisterReceiver.
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Does nothing when no receiver is registered. */
    public static synchronized void UnRegisterReceiver(Activity activity) {
        if (batteryReceiver == null) {
            return;
        }
        try {
            activity.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "receiver was not registered with this activity");
        }
        batteryReceiver = null;
    }
}
