// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: its entry point.
// Init, login and logout go to the channel backend under Constant.HOST (the loopback server
// stand-in, stubs/server/QgRoutes); a login counts only once that backend confirms it. The login
// is the channel's device (guest) login, without a login page of its own; the float button and
// the MSA (OAID) library are not part of the stand-in, so those calls are only logged.
package com.fenrotec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fenrotec.callback.QGCallBack;
import com.fenrotec.constant.Constant;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.QGPayManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;
import com.fenrotec.utils.QGSdkUtils;
import com.fenrotec.utils.ResUtil;
import com.fenrotec.utils.SharedPreferencesUtils;
import com.fenrotec.view.PrivaceDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class QGManager {
    private static final String TAG = "quickgame";
    private static final String PREFS = "quickgame";
    private static final String KEY_PRIVACE_AGREED = "privace_agreed";

    private static Context appContext;
    private static String productCode;
    private static String uid;
    private static String loginToken;
    private static QGCallBack logoutCallback;
    private static boolean floatShown;

    /** The logged-in channel user id, or null. */
    public static String getUID() {
        return uid;
    }

    /** The token the backend gave the current login, or null. */
    public static String getLoginToken() {
        return loginToken;
    }

    public static void initMsa(Application application) {
        appContext = application.getApplicationContext();
        Log.d(TAG, "initMsa: no MSA (OAID) library in this build");
    }

    /**
     * Asks for the privacy consent once: onSuccess when agreed (now or before), onFailed when
     * refused or cancelled.
     */
    public static void showPrivace(final Activity activity, final QGCallBack callBack) {
        if (SharedPreferencesUtils.getBooleanValueFormXML(activity, PREFS, KEY_PRIVACE_AGREED)) {
            callBack.onSuccess();
            return;
        }
        new PrivaceDialog.Builder(activity)
                .setTitle(activity.getString(ResUtil.getStringID("qg_privace_title", activity)))
                .setPositiveButton(activity.getString(ResUtil.getStringID("qg_privace_agree", activity)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesUtils.saveValueToXML(activity, PREFS, KEY_PRIVACE_AGREED, true);
                                dialog.dismiss();
                                callBack.onSuccess();
                            }
                        })
                .setNegativeButton(activity.getString(ResUtil.getStringID("qg_privace_refuse", activity)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBack.onFailed("privacy refused");
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callBack.onFailed("privacy cancelled");
                    }
                })
                .create().show();
    }

    public static void setLogoutCallback(QGCallBack callBack) {
        logoutCallback = callBack;
    }

    /** Registers the game's product code and this device with the backend. */
    public static void init(Activity activity, String productCode, final QGCallBack callBack) {
        appContext = activity.getApplicationContext();
        QGManager.productCode = productCode;
        try {
            Constant.VERSION_CODE = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String param = new QGParameter(activity)
                .addParameter("productCode", productCode)
                .addParameter("deviceId", QGSdkUtils.getDeviceID(activity))
                .addParameter("gameVersion", Constant.VERSION_CODE)
                .create();
        DataManager.getInstance().requestHttp(new HttpRequest<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "init: " + data);
                callBack.onSuccess();
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "init failed " + code + ": " + msg);
                callBack.onFailed(msg);
            }
        }.addParameter(param).post().setUrl(Constant.HOST + "/v1/system/init"));
    }

    /** Logs this device's channel user in; onSuccess once the backend has given a uid and token. */
    public static void login(Activity activity, final QGCallBack callBack) {
        Context context = activity != null ? activity : appContext;
        if (context == null) {
            callBack.onFailed("QGManager is not initialized");
            return;
        }
        String param = new QGParameter(context)
                .addParameter("productCode", productCode)
                .addParameter("deviceId", QGSdkUtils.getDeviceID(context))
                .create();
        DataManager.getInstance().requestHttp(new HttpRequest<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject login = new JSONObject(data);
                    uid = login.getString("uid");
                    loginToken = login.getString("token");
                } catch (JSONException e) {
                    callBack.onFailed("bad login answer: " + e.getMessage());
                    return;
                }
                Log.d(TAG, "login: uid " + uid);
                callBack.onSuccess();
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "login failed " + code + ": " + msg);
                callBack.onFailed(msg);
            }
        }.addParameter(param).post().setUrl(Constant.HOST + "/v1/user/login"));
    }

    /** Ends the login at the backend, then tells the logout callback. */
    public static void logout(Activity activity) {
        if (uid == null) {
            if (logoutCallback != null) {
                logoutCallback.onFailed("not logged in");
            }
            return;
        }
        String param = new QGParameter(activity)
                .addParameter("uid", uid)
                .addParameter("token", loginToken)
                .create();
        DataManager.getInstance().requestHttp(new HttpRequest<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "logout: uid " + uid);
                uid = null;
                loginToken = null;
                if (logoutCallback != null) {
                    logoutCallback.onSuccess();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.e(TAG, "logout failed " + code + ": " + msg);
                if (logoutCallback != null) {
                    logoutCallback.onFailed(msg);
                }
            }
        }.addParameter(param).post().setUrl(Constant.HOST + "/v1/user/logout"));
    }

    /** Keeps the role the game reports; the channel's pay reads it (QGPayManager.getRoleInfo). */
    public static void setGameRoleInfo(Activity activity, QGRoleInfo roleInfo) {
        QGPayManager.getInstance().setRoleInfo(roleInfo);
        Log.d(TAG, "setGameRoleInfo: " + roleInfo.getServerName() + " / " + roleInfo.getRoleId()
                + " / " + roleInfo.getRoleName() + " lv " + roleInfo.getRoleLevel());
    }

    public static void showFloat(Boolean right) {
        floatShown = true;
        Log.d(TAG, "showFloat right=" + right);
    }

    public static void hideFloat() {
        if (floatShown) {
            floatShown = false;
            Log.d(TAG, "hideFloat");
        }
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity);
    }

    public static void onRestart(Activity activity) {
        Log.d(TAG, "onRestart " + activity);
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + activity);
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy " + activity);
    }

    public static void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }
}
