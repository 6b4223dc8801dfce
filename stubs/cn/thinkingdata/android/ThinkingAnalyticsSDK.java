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

/**
 * Tracked events are only kept in an in-memory queue and logged, never uploaded to serverUrl as
 * ThinkingData's SDK does, so they are lost when the process ends.
 */
public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    private final SharedPreferences prefs;
    private final String appId;
    private final String serverUrl;
    private final String distinctId;
    private String accountId;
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

    /** Automatic events are the real SDK's own; this stand-in only notes which were asked for. */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypes) {
        Log.i(TAG, "auto track " + eventTypes);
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
