/*
 * Wraps the ThinkingAnalytics SDK for a game client. initSdk creates the tracker, and
 * customExtraData turns JSON commands from the game into tracked events, account logins and
 * changes to an opt-out flag. Replies such as the distinct ID go to registered CustomListener
 * objects. The opt-out flag is stored as TA_REPORT through SdkUtils and is checked both before the
 * tracker is created and before most commands run. initSdk must run first, because every
 * preference read and account event uses the activity it stores; while taInstance is null,
 * tracking calls are skipped.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import Emulator.EmulatorHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数数上报
 */
public class ShushuAnalytics {
    private static final String TAG = "SDKDelegate";
    private static final String SharedPreferencesTAG = "SYSDKINFO";

    /**
     * Null until initSdk gets past both early returns; each use checks it first.
     */
    public ThinkingAnalyticsSDK taInstance;
    private static ShushuAnalytics instance = null;
    private Activity activity;

    public ShushuAnalytics(Activity activity) {
    }

    public ShushuAnalytics() {
    }

    public static ShushuAnalytics getInstance() {
        if (instance == null) {
            instance = new ShushuAnalytics();
        }
        return instance;
    }

    public String getName() {
        return "shushu";
    }

    /**
     * The activity is saved before the early returns, so opt-out checks still have a context when
     * tracking is not started. An empty analytics_test or a stored opt-out leaves taInstance null.
     */
    public void initSdk(Activity activity, String analytics_test, boolean test_thinkingdata) {
        this.activity = activity;
        if (analytics_test == null || analytics_test.equals("")) return;

        if (is_no_ta_report()) return;

        List<ThinkingAnalyticsSDK.AutoTrackEventType> eventList = new ArrayList<ThinkingAnalyticsSDK.AutoTrackEventType>();
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);//渠道追踪
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);//启动
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);//结束
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);//浏览
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);//点击
        eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);//报错
        Log.i(TAG, "shushu init not test~~");
        taInstance = ThinkingAnalyticsSDK.sharedInstance(activity, analytics_test, "https://ta.analytics.example/");
        taInstance.enableAutoTrack(eventList);
        Log.i(TAG, "shushu init success");
    }

    public void logout() {
        if (taInstance != null) {
            taInstance.logout();
        }
    }

    /**
     * TA_REPORT holds "0" while reporting is off. set_ta_report overwrites it with "" through
     * cleanCookieInfo, and is_no_ta_report treats anything but "0" as reporting on.
     */
    private void set_no_ta_report() {
        SdkUtils.setCookieInfo(activity, "TA_REPORT", "0");
    }

    private void set_ta_report() {
        SdkUtils.cleanCookieInfo(activity, "TA_REPORT");
    }

    private boolean is_no_ta_report() {
        String val = SdkUtils.getCookieInfo(activity, "TA_REPORT");
        return val != null && val.equals("0");
    }

    /**
     * 游戏客户端自定义数据回调接口
     */
    public void customExtraData(String strjson) {
        // When func is "TATrack" and event_name is not empty, func, event_name and module are
        // removed and the remaining fields become the event's properties. For example,
        // {"func":"TATrack","event_name":"buy","gold":5} tracks buy with {"gold":5}. This path
        // runs before the opt-out check, and malformed JSON is only printed.
        try {
            JSONObject message = new JSONObject(strjson);
            String func = message.optString("func");
            if (taInstance != null && func != null && func.equals("TATrack")) {
                String event = message.optString("event_name");
                if (event != null && !event.equals("")) {
                    message.remove("func");
                    message.remove("event_name");
                    if (message.has("module")) {
                        message.remove("module");
                    }
                    taInstance.track(event, message);
                    return;
                }
            }

            String type = message.optString("type");
            String value = message.optString("value");
            if (type == null || type.equals("")) {
                return;
            }
            // Value "1" turns reporting off and stops; "0" turns it back on and processing
            // continues; any other value changes nothing.
            if (type.equals("no_ta_report")) {
                if (value.equals("1")) {//不上报ta
                    set_no_ta_report();
                    return;
                } else if (value.equals("0")) {//上报ta
                    set_ta_report();
                }
            }
            if (is_no_ta_report()) return;

            if (type.equals("set_ta_account")) {
                if (taInstance != null) {
                    Log.i(TAG, "ta set login account=" + value);
                    taInstance.login(value);
                }
            }
            // Only new_accname goes on; set_ta_account and all other types end here.
            if (!type.equals("new_accname")) return;

            String accname = message.optString("accname");

            // Each account_event call runs its own IP lookup and emulator check, so value "1" does
            // both twice.
            if (value.equals("0")) {//登录
                account_event("account_login", accname);
            } else if (value.equals("1")) {//注册新账号;登录
                account_event("account_register", accname);
                account_event("account_login", accname);
            } else if (value.equals("2")) {//注册
                account_event("account_register", accname);
            }

            // The distinct ID goes to the listeners for any new_accname value, even one matching
            // no branch above. It is sent without waiting for the account events to finish.
            if (taInstance != null) {
                JSONObject json = new JSONObject();
                json.put("data", taInstance.getDistinctId());
                notifyGame("GetTaDistinctId", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyGame(String key, JSONObject json) {
        this.onCustomData(key, json.toString());
    }

    /**
     * strkey must not be null. Only GetTaDistinctId is answered, and only once the tracker exists.
     */
    public String customExtraDataRet(String strkey) {
        if (strkey.equals("GetTaDistinctId") && taInstance != null) {
            return taInstance.getDistinctId();
        }
        return "";
    }

    /**
     * Does nothing without an activity. The ip passed on is whatever getIp reports, which can be
     * "" after a failed lookup, and the callback may run on getIp's worker thread.
     * EmulatorHelper's result supplies is_simulator before track is called.
     */
    private void account_event(final String event, final String accname) {
        if (null == activity) {
            return;
        }
        SdkUtils.getIp(activity, new IHttpListener() {
            @Override
            public void response(final String ip) {
                try {
                    EmulatorHelper.isEmulator(activity, new EmulatorHelper.OnEmulatorListener() {
                        @Override
                        public void onResult(boolean isSimulator) {
                            if (taInstance != null) {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("login_ip", ip);
                                    json.put("is_simulator", isSimulator);
                                    json.put("accname", accname);
                                    Log.i(TAG, "ta set login account event=" + event + " ip=" + ip + " is_simulator=" + isSimulator);
                                    taInstance.track(event, json);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Left empty; getNetIp reports a failed lookup to response as "".
            @Override
            public void fail(String error) {
            }

        });
    }

    public void appCreate(Application application) {
    }

    /**
     * Raw list of CustomListener objects, which onCustomData calls in the order they were added.
     */
    protected List listeners = new ArrayList();

    /**
     * Null listeners and ones already registered (compared by equals) are ignored, so each
     * listener is called once per notification.
     */
    public void setSDKListener(CustomListener listener) {
        if (!listeners.contains(listener) && listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Each listener receives the key and the JSON text, for example GetTaDistinctId with
     * {"data":"<distinct id>"}.
     */
    private void onCustomData(String key, String value) {
        if (listeners == null) return;

        Iterator<CustomListener> ite = listeners.iterator();
        while (ite.hasNext()) {
            ite.next().onCustomData(key, value);
        }
    }
}
