// Stand-in for the ThinkingData analytics SDK (cn.thinkingdata.android.ThinkingAnalyticsSDK), which
// is not served here. It keeps the members ShushuAnalytics calls working without any outside server:
// a distinct id kept in the app's preferences, an account id, and an in-memory queue of the tracked
// events (each is printed as it is queued).
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public enum AutoTrackEventType {
        APP_INSTALL("ta_app_install"),
        APP_START("ta_app_start"),
        APP_END("ta_app_end"),
        APP_VIEW_SCREEN("ta_app_view"),
        APP_CLICK("ta_app_click"),
        APP_CRASH("ta_app_crash");

        final String eventName;

        AutoTrackEventType(String eventName) {
            this.eventName = eventName;
        }
    }

    private final SharedPreferences prefs;
    private final String appId;
    private final String serverUrl;
    private final String distinctId;
    private String accountId;
    private final List<AutoTrackEventType> autoTrack = new ArrayList<>();
    private final List<JSONObject> queue = new ArrayList<>();

    private ThinkingAnalyticsSDK(Context context, String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
        this.prefs = context.getApplicationContext().getSharedPreferences("ta_" + appId, Context.MODE_PRIVATE);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", id).apply();
        }
        this.distinctId = id;
        this.accountId = prefs.getString("account_id", null);
    }

    /** One instance per app id. */
    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        synchronized (instances) {
            ThinkingAnalyticsSDK sdk = instances.get(appId);
            if (sdk == null) {
                sdk = new ThinkingAnalyticsSDK(context, appId, serverUrl);
                instances.put(appId, sdk);
            }
            return sdk;
        }
    }

    /** Turns the given automatic events on; install (first run only) and start are tracked at once. */
    public synchronized void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        for (AutoTrackEventType type : eventTypes) {
            if (!autoTrack.contains(type)) {
                autoTrack.add(type);
            }
        }
        if (autoTrack.contains(AutoTrackEventType.APP_INSTALL) && !prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply();
            track(AutoTrackEventType.APP_INSTALL.eventName, null);
        }
        if (autoTrack.contains(AutoTrackEventType.APP_START)) {
            track(AutoTrackEventType.APP_START.eventName, null);
        }
    }

    public synchronized void track(String eventName, JSONObject properties) {
        try {
            JSONObject event = new JSONObject();
            event.put("#event_name", eventName);
            event.put("#distinct_id", distinctId);
            if (accountId != null) {
                event.put("#account_id", accountId);
            }
            event.put("#time", System.currentTimeMillis());
            event.put("properties", properties == null ? new JSONObject() : new JSONObject(properties.toString()));
            queue.add(event);
            Log.i(TAG, "queued for " + serverUrl + " (app " + appId + "): " + event);
        } catch (JSONException e) {
            Log.e(TAG, "track " + eventName, e);
        }
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
        prefs.edit().putString("account_id", accountId).apply();
    }

    public synchronized void logout() {
        this.accountId = null;
        prefs.edit().remove("account_id").apply();
    }

    public String getDistinctId() {
        return distinctId;
    }

    /** The events tracked so far and not yet sent (there is no server to send them to). */
    public synchronized List<JSONObject> getQueuedEvents() {
        return new ArrayList<>(queue);
    }
}
