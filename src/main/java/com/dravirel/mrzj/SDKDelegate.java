/*
 * Bridges the game engine to the MgSDKManager platform SDK, its ad manager and an analytics SDK.
 * The engine sends requests by name to callMethodCallback, and queries to CallIntFunc and
 * CallStringFunc. These parse JSON parameters and call the SDKs, many of them on the UI thread.
 * SDK results go back through EngineCallback.Do under the "SDKPlatform" target. Init triggers
 * "SDKInit", which shows a splash whose finish starts SDK init. The static initStep lets a login
 * asked for before init completes be replayed from onInitSuccess.
 */
package com.dravirel.mrzj;

import Common.EngineActivity;
import Common.EngineCallback;
import Common.PlatformBase;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.prinoren.applovin.MgSdkAdManager;
import com.prinoren.applovin.listener.SdkAdListener;
import com.prinoren.core.common.bean.BasicInfo;
import com.prinoren.core.widget.SplashView;
import com.prinoren.sdk.entrance.MgSDKManager;
import com.prinoren.sdk.entrance.listener.SdkListener;
import com.prinoren.task.bean.PaymentInfo;
import com.prinoren.task.bean.RoleInfo;
import com.dravirel.channel.ShushuAnalytics;
import com.seltezo.permission.api.CustomParams;
import com.seltezo.permission.api.SYAUTH;
import com.seltezo.permission.listener.CustomListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SDKDelegate extends PlatformBase {

    private static final String TAG = "SDKDelegate";
    /**
     * Platform user id shared by login and role reporting: onLoginSuccess sets it from the SDK,
     * and SubmitExtendData overwrites it when the engine sends a real user_id.
     */
    private static String sdkUid;
    /**
     * SDK singleton captured once when the class loads and used by every method here.
     */
    private static MgSDKManager MGGAMESDK = MgSDKManager.getInstance();
    /**
     * Init state: 0 means init not finished, 1 means init done with no login pending, and 2 means
     * a login was asked for; SDKLogin, doSdkInit and onInitSuccess read and set it.
     */
    private static int initStep = 0;

    /**
     * Starts SDK setup through the same dispatcher the engine uses, so the splash and init chain
     * begins here, then registers a display cutout listener with the SDK.
     */
    @Override
    public void Init(EngineActivity activity, Bundle bundle) {
        Log.i(TAG, "SDKDelegate Init");
        super.Init(activity, bundle);
        this.callMethodCallback("SDKInit", "");
        MGGAMESDK.setOnCutoutChangeListener(mActivity, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Without cutout data the insets go back at once; with it the safe insets are read
                // and the same insets object is still returned unchanged.
                if (insets.getDisplayCutout() == null) {
                    return insets; // 不支持刘海屏
                }
                int left = insets.getDisplayCutout().getSafeInsetLeft();
                int top = insets.getDisplayCutout().getSafeInsetTop();
                int right = insets.getDisplayCutout().getSafeInsetRight();
                int bottom = insets.getDisplayCutout().getSafeInsetBottom();
                return insets;
            }
        });
    }

    /**
     * Dispatches on the exact method name. Unknown names only log, as do "SDKExit", "FCM" and
     * "CallGM". Several branches post a Runnable to the UI thread, so the outer catch covers only
     * work done on the caller's thread; a null method_name throws at the first equals and is
     * logged there.
     */
    @Override
    public void callMethodCallback(final String method_name,final String param_data) {
        Log.i(TAG, "callMethodCallback:" + method_name);
        try{
            if (method_name.equals("LoginRequest")) {
                Log.i(TAG,"LoginRequest Start!");
                // SDKLogin is static and synchronized, so a login can be requested from the engine
                // thread while init callbacks run elsewhere.
                this.SDKLogin();
            } else if (method_name.equals("SubmitExtendData")) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Expects an object with type, user_id, real_server, server_name,
                            // role_id, role_name, role_level, vip, power and reg_time. Missing
                            // keys give "" or 0 from the opt getters instead of throwing.
                            JSONObject json = new JSONObject(param_data);
                            String type = json.optString("type");
                            String user_id = json.optString("user_id");
                            // An empty or "0" user_id keeps the uid already held; for example
                            // {"user_id":"0"} after a login with uid "9001" still reports "9001".
                            if (user_id != null && !user_id.equals("") && !user_id.equals("0")) {
                                sdkUid = user_id;
                            }
                            RoleInfo roleInfo = new RoleInfo.Builder()
                                    .serverId(json.optString("real_server"))
                                    .serverName(json.optString("server_name"))
                                    .platformUId(sdkUid)
                                    .roleId(json.optString("role_id"))
                                    .roleName(json.optString("role_name"))
                                    .roleLevel(json.optInt("role_level"))
                                    .vipLevel(json.optInt("vip"))
                                    .battleStrength(json.optLong("power"))
                                    .roleCTime(json.optLong("reg_time"))
                                    .build();
                            // Type "103" reports entering a server, "102" a new role and "104" a
                            // role update. Any other type builds the RoleInfo but sends nothing.
                            if (type.equals("103")) {
                                MGGAMESDK.onLoginServer(roleInfo);
                            } else if (type.equals("102")) {
                                MGGAMESDK.onCreateRole(roleInfo);
                            } else if (type.equals("104")) {
                                MGGAMESDK.updateRoleInfo(roleInfo);
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            } else if (method_name.equals("SDKInit")) {
                Log.i(TAG,"SDKInit Start!");
                // Builds the splash, SDK init and analytics chain; Init calls this once at
                // startup.
                SDKInit();
            } else if (method_name.equals("SDKExit")) {
                Log.i(TAG,"SDKExit Start!");
            } else if (method_name.equals("PayRequest")) {
                Log.i(TAG,"PayRequest Start!");
                // Any JSON error inside SDKPay is caught there, so a bad pay request never reaches
                // the outer catch.
                this.SDKPay(param_data);
            } else if (method_name.equals("LoginOut")) {
                Log.i(TAG,"LoginOut Start...");
                // Logs out of both the platform SDK and analytics; the engine learns of the logout
                // later through onLogoutSuccess.
                MGGAMESDK.logout();
                ShushuAnalytics.getInstance().logout();
            } else if (method_name.equals("RequestAudioPermission")) {
                Log.i(TAG,"RequestAudioPermission ...");
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // 发起申请权限
                            SYAUTH.requestPermissionCustom(mActivity, new CustomListener() {
                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, "~~requestPermissionCustom success~~");
                                    EngineCallback.Do("SDKPlatform", "RequestAudioPermission", "1");
                                }

                                @Override
                                public CustomParams getCustomParams() {
                                    CustomParams params = new CustomParams();
                                    params.setDialogTitle("tip");
                                    params.setDialogContent("The current app lacks the necessary authority, [Microphone Authority] is only used for voice chat, please ensure the authority for the normal operation of this function.");
                                    params.setConfirmBtnText("confirm");
                                    params.setDialogSettingTitle("tip");
                                    params.setDialogSettingContent("The current app lacks the necessary authority. [Microphone Authority] is only used for voice chat. Please ensure the authority for the normal operation of this function, otherwise you will not be able to use voice chat.");
                                    params.setDialogSettingExitBtnText("confirm");
                                    params.setDialogSettingToBtnText("go to setting");
                                    params.setExit(false);
                                    params.setRepeatRequest(true);
                                    return params;
                                }

                                @Override
                                public void onFail(int code, String msg, String[] allDeniedPermission, boolean hasAlwaysDeniedPermission) {
                                    Log.i(TAG, "~~requestPermissionCustom fail, code=" + code + "; msg=" + msg
                                            + "; allDeniedPermission=" + allDeniedPermission + "; hasAlwaysDeniedPermission=" + hasAlwaysDeniedPermission);
                                    EngineCallback.Do("SDKPlatform", "RequestAudioPermission", "0");
                                }
                            }, android.Manifest.permission.RECORD_AUDIO);
                        } catch (Exception e) {
                        }
                    }
                });
            }else if (method_name.equals("FCM")) {
                Log.i(TAG,"FCM Start!");

            } else if (method_name.equals("CallGM")) {
                Log.i(TAG,"CallGM Start!");
            } else if (method_name.equals("6kwUserCenter")) {
                Log.i(TAG,"ShowUserCenter Start!");
                // Unlike the other center and share branches, this one calls the SDK on the
                // caller's thread rather than posting to the UI thread.
                if (MGGAMESDK.shouldInvoke("USER_CENTER")) {
                    //用户中心
                    MGGAMESDK.userCenter();
                }
            } else if (method_name.equals("6kwVipCenter")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MGGAMESDK.shouldInvoke("VIP_CENTER")) {
                            MGGAMESDK.vipCenter();
                        }
                    }
                });
            } else if (method_name.equals("SubmitSpecialData")) {
                Log.i(TAG,"SubmitSpecialData Start!");
                // "SubmitSpecialData" and "TATrack" both hand the raw param_data string to the
                // same analytics call.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShushuAnalytics.getInstance().customExtraData(param_data);
                    }
                });
            } else if (method_name.equals("TATrack")) {
                Log.i(TAG,"TATrack Start!");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShushuAnalytics.getInstance().customExtraData(param_data);
                    }
                });
            }else if (method_name.equals("6kwShare")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MGGAMESDK.shouldInvoke("SHARE")) {
                            //分享
                            MgSDKManager.getInstance().share();
                        }
                    }
                });
            }else if (method_name.equals("6kwShowGroup")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //显示群组
                        MGGAMESDK.showPopup();
                    }
                });
            }else if (method_name.equals("6kwShowCommunity")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MGGAMESDK.shouldInvoke("FANS")) {
                            //显示粉丝团
                            MGGAMESDK.fans();
                        }
                    }
                });
            }else if (method_name.equals("6kwCancelUser")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MGGAMESDK.cancelUser();
                    }
                });
            }else if (method_name.equals("6kwEvent")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject json = new JSONObject(param_data);
                            String eventType = json.optString("eventType");
                            // optString returns "" for a missing key, so an event without
                            // eventType is dropped silently.
                            if (eventType != null && !eventType.equals("")) {
                                String eventValue = json.optString("eventValue");
                                String extendParams = json.optString("extendParams");
                                Map<String, String> extMap = null;
                                if (extendParams != null && !extendParams.equals("")) {
                                    try {
                                        JSONObject ejson = new JSONObject(extendParams);
                                        // The map is created only after extendParams parses, so
                                        // text that is not JSON leaves extMap null for trackEvent.
                                        // Each value is read with optString, so {"lv":5} becomes
                                        // "5".
                                        extMap = new HashMap<String, String>();
                                        Iterator<String> iterator = ejson.keys();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            extMap.put(key, ejson.optString(key));
                                        }
                                    } catch (Exception e) {
                                        Log.i(TAG, method_name + " extendParams not json!");
                                    }
                                }
                                MGGAMESDK.trackEvent(eventType, eventValue, extMap);
                            }
                        }catch (Exception e){}
                    }
                });
            }else if (method_name.equals("6kwOpenUrl")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(param_data);
                            // A missing url key passes "" to openUrl.
                            String url = json.optString("url");
                            MGGAMESDK.openUrl(mActivity, url);
                        } catch (Exception e) {}
                    }
                });
            }else if (method_name.equals("6kwRateUs")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //调用商店弹窗评分接口
                        MGGAMESDK.rateUs();
                    }
                });
            }else if (method_name.equals("6kwOpenMarketPage")) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //调用商店评分页面
                        MGGAMESDK.openMarketDetailPage();
                    }
                });
            } else if (method_name.equals("ShowAd")) {
                // When no ad is loaded, the engine gets IsReadyAd "0" instead of an ad; ad results
                // otherwise arrive through the SdkAdListener set up in doSdkInit.
                if (MgSdkAdManager.getInstance().isReady()) {
                    MgSdkAdManager.getInstance().showAd();
                } else {
                    EngineCallback.Do("SDKPlatform", "IsReadyAd", "0");
                }
            }
        }catch (Exception e){
            Log.i(TAG, "Exception = " + e);
        }
    }

    /**
     * Reports a permission result under the same engine method as the inline onSuccess and onFail
     * callbacks.
     */
    private void record_permission_callback(String result) {
        EngineCallback.Do("SDKPlatform", "RequestAudioPermission", result);
    }

    /**
     * Reads the order from JSON; getString throws JSONException for any missing key, which is
     * caught and printed, and then no payment starts.
     */
    public void SDKPay(String paydata) throws Exception {
        try {
            JSONObject json = new JSONObject(paydata);
            String productName = json.getString("product_name");
            String realServer = json.getString("real_server");
            String serverName = json.getString("server_name");
            String roleId = json.getString("role_id");
            String roleName = json.getString("role_name");
            String roleLevel = json.getString("role_level");
            String orderNum = json.getString("order_num");

            double pay_amount = json.getDouble("pay_money");
            // The price is rounded to a whole number before it is sent, for example 4.99 becomes 5
            // and 0.49 becomes 0.
            int amount = (int) Math.round(pay_amount);
            String sku = getAppstoreId(amount+"", json.getString("appstore_product_id"));
            Log.i(TAG, "sku：" + sku + " amount=" + amount);

            // The order number is sent both as the game order id and as gameExt; the currency is
            // fixed to USD.
            PaymentInfo info = new PaymentInfo.Builder()
                    .productCode(sku)
                    .serverId(realServer)
                    .serverName(serverName)
                    .roleId(roleId)
                    .roleName(roleName)
                    .gameOrderId(orderNum)
                    .gameExt(orderNum)
                    .amount(amount)
                    .currency("USD")
                    .productName(productName)
                    .productDesc(productName)
                    .build();
            MGGAMESDK.pay(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the trimmed store product id, for example " gem_5 " gives "gem_5", or "" when it is
     * blank.
     */
    static String getAppstoreId(String code, String appstore_product_id) {
        String product_id = appstore_product_id.trim();
        if (!product_id.equals("")) {
            return product_id;
        }
        return "";
    }

    /**
     * Before init succeeds, this only records the request as step 2, and onInitSuccess replays it.
     * After that it calls login directly. The engine thread and the UI thread both reach initStep,
     * so it is read and set under the class lock.
     */
    private static synchronized void SDKLogin() {
        // Only step 0 is below 1, so this branch runs while init has not yet succeeded.
        if (initStep < 1) {
            Log.i(TAG, "MGGAMESDK initing~~~");
            initStep = 2;
        } else {
            // Login always leaves the step at 2, including when it is retried from onLoginFail.
            initStep = 2;
            MGGAMESDK.login();
        }
    }

    /**
     * Requests full screen, then shows the splash; SDK init starts only when the splash finishes.
     * The analytics listener is set before analytics init is called.
     */
    public void SDKInit() {
        MGGAMESDK.requestFullScreen(mActivity);
        MGGAMESDK.showSplashView(mActivity, new SplashView.SplashFinishListener() {
            @Override
            public void onFinish() {
                doSdkInit();
            }
        });
        MGGAMESDK.onGameReady();
        // Relays analytics custom data to the engine, so engine-side handlers must match analytics
        // key names.
        ShushuAnalytics.getInstance().setSDKListener(new com.dravirel.channel.CustomListener() {
            // The key is passed on as the engine method name.
            public void onCustomData(String key,String value) {
                EngineCallback.Do("SDKPlatform", key, value);
            }
        });
        ShushuAnalytics.getInstance().initSdk(mActivity, "YOUR_ANALYTICS_APP_ID", false);
    }

    /**
     * Skipped at step 1 (init done, no login pending), so a repeated splash finish does not init
     * twice. A login asked for before init (step 2) still starts it.
     */
    private void doSdkInit() {
        if (initStep == 1) {
            Log.i(TAG, "MGGAMESDK inited, ignore~~~");
            return;
        }
        Log.i(TAG, "MGGAMESDK init start~~~");
        // One listener receives all platform SDK events: init, login, logout, exit, pay and share.
        MGGAMESDK.init(mActivity, new SdkListener() {
            @Override
            public void onInitSuccess() {
                Log.i(TAG, "MGGAMESDK init success~~~");
                // onGameReady is also called in SDKInit, so the SDK hears it both before and after
                // init.
                MGGAMESDK.onGameReady();
                // Held so initStep cannot change between the check and the write. The lock is
                // reentrant, so SDKLogin, which is static synchronized, can take it again from
                // inside this block.
                synchronized (SDKDelegate.class) {
                    if (initStep == 2) {
                        //补充登录到用户中心
                        initStep = 1;
                        SDKLogin();
                    } else {
                        initStep = 1;
                    }
                }
            }

            @Override
            public void onLoginSuccess(String token) {
                // Read from the SDK instead of the token, so the uid sent here matches the one
                // later attached to role data.
                sdkUid = MGGAMESDK.getLoginUid();
                // The engine receives, for example,
                // {"uid":"9001","location":…,"checkLogin":1,"paramstr":"{\"uid\":\"9001\",\"token\":…,\"gameId\":\"20010\"}"}.
                JSONObject loginJson = new JSONObject();
                JSONObject paramstrJson = new JSONObject();
                try {
                    loginJson.put("uid", sdkUid);
                    String location = BasicInfo.getInstance().getContinent();
                    Log.i(TAG, "LoginRequest location=" + location);
                    loginJson.put("location", location);
                    loginJson.put("checkLogin", 1);

                    paramstrJson.put("uid", sdkUid);
                    paramstrJson.put("token", token);
                    paramstrJson.put("gameId", SyConfig.gameId);
                    // paramstr is stored as a JSON string, not as a nested object, so the engine
                    // has to parse it a second time.
                    loginJson.put("paramstr", paramstrJson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "LoginRequest " + loginJson.toString());
                // If building the JSON failed partway, whatever fields were already set are still
                // sent.
                EngineCallback.Do("SDKPlatform", "LoginRequest", loginJson.toString());
            }

            @Override
            public void onLoginFail(int code, String msg) {
                Toast.makeText(mActivity, "onLoginFail:" + code, Toast.LENGTH_LONG).show();
                // A failed login shows the code and calls login again right away.
                SDKLogin();
            }

            @Override
            public void onLogoutSuccess() {
                Toast.makeText(mActivity, "登出成功", Toast.LENGTH_LONG).show();
                // The engine gets an empty object as the logout payload.
                EngineCallback.Do("SDKPlatform", "LoginOut", "{}");
            }

            @Override
            public void onExit(int code) {
                // Only code 0 exits the game; other codes are ignored.
                if (code == 0) {
                    MGGAMESDK.exitGame();
                }
            }

            @Override
            public void onPaySuccess(String gameExt) {
                // Pay results are shown or logged only; nothing is sent back to the engine from
                // either callback.
                Toast.makeText(mActivity, "支付成功 gameExt:" + gameExt, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPayFail(String gameExt, int errorCode, String errorMsg) {
                Log.e(TAG, "支付失败 code:" + errorCode + " msg:" + errorMsg);
            }

            @Override
            public void onShareSuccess(String method) {
                Log.e(TAG, "onShareSuccess msg:" + method);
                // Share results reach the engine under "6kwShare" as "1" for success, "0" for
                // cancel and "-1" for error.
                EngineCallback.Do("SDKPlatform", "6kwShare", "1");
            }

            @Override
            public void onShareCancel(String method) {
                Log.e(TAG, "onShareCancel msg:" + method);
                EngineCallback.Do("SDKPlatform", "6kwShare", "0");
            }

            @Override
            public void onShareError(String method) {
                Log.e(TAG, "onShareError msg:" + method);
                EngineCallback.Do("SDKPlatform", "6kwShare", "-1");
            }
        });

        // The ad manager is set up together with SDK init. Each ad event becomes its own engine
        // method, always with the value "1".
        MgSdkAdManager.getInstance().init(new SdkAdListener() {
            @Override
            public void onAdLoaded() {
                Log.e(TAG, "MgSdkAdManager onAdLoaded~~");
                EngineCallback.Do("SDKPlatform", "OnAdLoaded", "1");
            }

            @Override
            public void onAdDisplayed() {
                Log.e(TAG, "MgSdkAdManager onAdDisplayed~~");
                EngineCallback.Do("SDKPlatform", "OnAdShow", "1");
            }

            @Override
            public void onAdHidden() {
                Log.e(TAG, "MgSdkAdManager onAdHidden~~");
                EngineCallback.Do("SDKPlatform", "OnAdClose", "1");
            }

            @Override
            public void onAdClicked() {
                Log.e(TAG, "MgSdkAdManager onAdClicked~~");
                EngineCallback.Do("SDKPlatform", "OnAdClick", "1");
            }

            @Override
            public void onAdLoadFailed() {
                Log.e(TAG, "MgSdkAdManager onAdLoadFailed~~");
                EngineCallback.Do("SDKPlatform", "OnAdLoadFail", "1");
            }

            @Override
            public void onAdDisplayFailed() {
                Log.e(TAG, "MgSdkAdManager onAdDisplayFailed~~");
                EngineCallback.Do("SDKPlatform", "OnAdShowFail", "1");
            }

            @Override
            public void onUserRewarded() {
                Log.e(TAG, "MgSdkAdManager onUserRewarded~~");
                EngineCallback.Do("SDKPlatform", "OnAdReward", "1");
            }
        });
    }

    /**
     * No boolean queries are supported; every name returns false.
     */
    @Override
    public Boolean CallBoolFunc(final String method_name, final String method_param) {
        return false;
    }

    /**
     * Answers engine feature checks: 1 when the SDK allows the feature, otherwise 0. Unknown names
     * and features the SDK turns down also return 0.
     */
    @Override
    public int CallIntFunc(final String method_name, final String method_param) {
        Log.i(TAG, "CallIntFunc method_name:" + method_name + " methon_param:" + method_param);
        if (method_name.equals("6kwUserCenter")) {
            if (MGGAMESDK.shouldInvoke("USER_CENTER")) {
                Log.i(TAG, "CallIntFunc shouldInvoke USER_CENTER=" + 1);
                return 1;
            }
        } else if (method_name.equals("6kwShare")) {
            if (MGGAMESDK.shouldInvoke("SHARE")) {
                Log.i(TAG, "CallIntFunc shouldInvoke SHARE=" + 1);
                return 1;
            }
        } else if (method_name.equals("6kwNotchHeight")) {
            // Returns the SDK's notch height directly rather than a 0 or 1 flag.
            return MGGAMESDK.getNotchHeight(mActivity);
        } else if (method_name.equals("6kwVipCenter")) {
            if (MGGAMESDK.shouldInvoke("VIP_CENTER")) {
                Log.i(TAG, "CallIntFunc shouldInvoke VIP_CENTER=" + 1);
                return 1;
            }
        } else if (method_name.equals("6kwShowCommunity")) {
            if (MGGAMESDK.shouldInvoke("FANS")) {
                Log.i(TAG, "CallIntFunc shouldInvoke FANS=" + 1);
                return 1;
            }
        } else if (method_name.equals("6kwAdSupport")) {
            // Ad support is reported as 1 without asking the ad manager.
            return 1;
        }
        return 0;
    }

    /**
     * Hands the method name to analytics as the lookup key; method_param is not used.
     */
    @Override
    public String CallStringFunc(final String method_name,final String method_param) {
        return ShushuAnalytics.getInstance().customExtraDataRet(method_name);
    }

    /**
     * Most lifecycle hooks here do nothing. The activity result, window focus and permission
     * result callbacks below are passed on to the SDK.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onRestart(){
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
    }

    @Override
    public void onStop(){
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //keep this line
        MGGAMESDK.onActivityResult(mActivity, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //keep this line
        MGGAMESDK.onWindowFocusChanged(mActivity, hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the permission result first, and then the SDK receives the same
        // arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //keep this line
        MGGAMESDK.onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }
}
