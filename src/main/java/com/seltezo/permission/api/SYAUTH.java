/*
 * Wraps AndPermission runtime requests behind static entry points. Each entry point stores the
 * calling Activity and listener in static fields, then runs one of several request strategies that
 * differ mainly in how they handle a denial. The strategies range from asking again until the user
 * grants, to a settings dialog that can end the process, to reporting the denial through
 * authListener.reject, to persisting denials as JSON so those permissions are not asked for again.
 * Callbacks read mActivity and authlistener when they fire, so a later public call replaces the
 * listener of a request still in progress. The CustomListener path instead keeps its listener
 * captured in closures.
 */
package com.seltezo.permission.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;
import com.seltezo.permission.listener.CustomListener;
import com.seltezo.permission.listener.authListener;
import com.yanzhenjie.permission.runtime.PermissionRequest;
import com.seltezo.permission.util.ResourceUtils;
import com.seltezo.permission.util.SyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SYAUTH {
	private static final String TAG = "SDKDelegate";
	/**
	 * Listener shared by every strategy except the custom one. It is read when a callback fires,
	 * not when the request starts, and every use checks it for null.
	 */
	public static authListener authlistener;
	/**
	 * Activity used to build every request and dialog. Each private strategy and dialog returns
	 * without doing anything while it is null, so a public entry point that sets it must run
	 * first.
	 */
	private static Activity mActivity;
    /**
     * 初始化并申请读取手机状态和存储权限
     */
    public static void init(Activity activity, authListener listener) {
        // Asks for phone-state and external-storage write access with the retrying strategy. Its
        // denial handling drops READ_PHONE_STATE before deciding between success, retry and the
        // settings dialog.
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermission(Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * Keeps asking until the user grants. A permanent refusal shows the settings dialog, whose
     * negative button ends the process.
     */
    public static void requestPermission(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermission(permissions);
    }
    /**
     * Asks once. An ordinary refusal ends silently with no listener call. Only a permanent refusal
     * shows the settings dialog, whose close button does nothing.
     */
    public static void requestPermissionOnce(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermissionOnce(permissions);
    }
    /**
     * Asks once and hands any refusal to authlistener.reject together with the request, so the
     * caller can call start on it to ask again.
     */
    public static void requestPermissionTip(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermissionTip(permissions);
    }
    /**
     * Same denial handling as requestPermission, except that READ_PHONE_STATE is not dropped from
     * the denied list before the checks.
     */
    public static void requestPermissionForce(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermissionForce(permissions);
    }
    /**
     * Asks once and sends any refusal that is still in effect, permanent or not, straight to the
     * settings dialog that can end the process.
     */
    public static void requestPermissionOnceToSetting(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermissionOnceToSetting(permissions);
    }
    /**
     * Asks only for permissions not already recorded as refused in persisted storage. A refusal is
     * recorded, so later calls skip those permissions.
     */
    public static void requestPermissionOnceOnly(Activity activity,authListener listener,String... permissions){
        SYAUTH.mActivity = activity;
        authlistener = listener;

        requestPermissionOnceOnly(permissions);
    }
    /**
     * Calls onSuccess without any request when every permission is already held. Otherwise, if the
     * CustomParams have isShowBefore set, it shows a non-cancelable dialog. The button labeled
     * with getConfirmBtnText starts the request; the one labeled with the cancel text only closes
     * the dialog, with no listener call. When the cancel text is unset, the default 取消 is written
     * into the CustomParams object. Unlike the other entry points, this leaves authlistener
     * untouched.
     */
    public static void requestPermissionCustom(Activity activity,final CustomListener customListener,final String... permissions){
        SYAUTH.mActivity = activity;
        if(hasPermission(activity,permissions)){
            Log.i(SYAUTH.TAG, "has got permission~~~");
            if(customListener != null){
                customListener.onSuccess();
            }
        }else{
            if(customListener != null){
                CustomParams customParams = customListener.getCustomParams();
                if(customParams != null && customParams.isShowBefore()){
                    if(customParams.getCancleBtnText() == null){
                        customParams.setCancleBtnText("取消");
                    }
                    new AlertDialog.Builder(mActivity)
                            .setCancelable(false)
                            .setTitle(customParams.getDialogTitle())
                            .setMessage(customParams.getDialogContent())
                            .setNegativeButton(customParams.getConfirmBtnText(),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissionCustom(customListener,permissions);
                                }
                            })
                            .setPositiveButton(customParams.getCancleBtnText(),null)
                            .create()
                            .show();
                    // Returns so that the request starts only from the dialog button, not
                    // immediately as well.
                    return;
                }
            }
            // Reached when there is no listener, getCustomParams returns null or isShowBefore is
            // false, so the request starts directly.
            requestPermissionCustom(customListener,permissions);
        }
    }


    /**
     * 动态赋予权限
     */
    private static void setPermission(final PermissionRequest request) {
        // Keeps the settings flow from running before an entry point has stored an Activity.
        if(mActivity == null){
            return;
        }
        // Opens the app's settings page through AndPermission. onComeback restarts the original
        // request, so whatever the user changed in settings flows back through the same onGranted
        // and onDenied handlers.
        AndPermission.with(mActivity)
                .runtime()
                .setting()
                .onComeback(new Setting.Action() {
                    @Override
                    public void onAction() {
                        // 如果用户从设置页面授权回来，可以开始进行其它操作，也可以重新申请权限。
                        request.start();
                    }
                })
                .start();
    }

    /**
     * Shows a non-cancelable dialog listing the denied permissions, with its texts looked up by
     * resource name through ResourceUtils. Going to settings resumes the request through
     * setPermission. The other button kills the process, so the user cannot continue without the
     * permissions.
     */
    public static void showSettingDialog(final Context context, final List<String> permissions, final PermissionRequest request) {

        if(mActivity == null){
            return;
        }
        // transformText turns permission constants into display names. Each name is placed on its
        // own line after the tip message.
        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_always_denied_message")) + "\n" + TextUtils.join("\n", permissionNames);

        new AlertDialog.Builder(mActivity).setCancelable(false)
                .setTitle(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip")))
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_goto")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission(request);
                    }
                })
                .setNegativeButton(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_close_game")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the app without calling any listener, so callers never learn of
                        // this refusal.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }).create().show();
    }

    /**
     * Same dialog as showSettingDialog, but the closing button uses the setting_tip_close text and
     * only dismisses. The listener is not called and the request is not restarted.
     */
    public static void showSettingDialogOnce(final Context context, final List<String> permissions, final PermissionRequest request) {

        if(mActivity == null){
            return;
        }
        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_always_denied_message")) + "\n" + TextUtils.join("\n", permissionNames);

        new AlertDialog.Builder(mActivity).setCancelable(false)
                .setTitle(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip")))
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_goto")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission(request);
                    }
                })
                .setNegativeButton(context.getResources().getString(ResourceUtils.getStringId(context,"setting_tip_close")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Returns a new list without READ_PHONE_STATE entries, keeping order and leaving the input
     * unchanged. For example, [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE] becomes
     * [WRITE_EXTERNAL_STORAGE].
     */
    public static List<String> removeNonNeedPermissions(List<String> permissions) {
        List<String> res = new ArrayList<String>();
        for (final String permission : permissions) {
            if(!permission.equals(Manifest.permission.READ_PHONE_STATE)){
                res.add(permission);
            }
        }
        return res;
    }

    /**
     * 请求权限
     */
    private static void requestPermission(String... permissions) {
        // Strategy behind init and the public requestPermission overload.
        if(mActivity == null){
            return;
        }
        // The request is final so the denial handler and the settings dialog can restart this same
        // object with its handlers still attached.
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if(authlistener != null){
                    authlistener.success();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                // READ_PHONE_STATE is dropped before both checks below, so only the remaining
                // permissions decide between success, the settings dialog and a retry.
                deniedPermissions = removeNonNeedPermissions(deniedPermissions);
                // Rechecks the denied permissions with hasPermissions and reports success if they
                // are held by now.
                if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                    if (authlistener != null) {
                        authlistener.success();
                    }
                } else {
                    Log.i(SYAUTH.TAG, "onAction deniedPermissions");
                    // A permanent refusal, where the system prompt is no longer shown, leads to
                    // the settings dialog. Any other refusal restarts the request at once, so the
                    // prompt repeats until the user grants or refuses permanently.
                    if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                        Log.i(SYAUTH.TAG, "onAction hasAlwaysDeniedPermission");
                        showSettingDialog(mActivity, deniedPermissions,request);
                    } else {
                        request.start();
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the list into a new array of exactly its size, for the varargs APIs used here.
     */
    private static String[] listToArray(List<String> permissions) {
        String[] list = new String[permissions.size()];
        permissions.toArray(list);
        return list;
    }
    
    /**
     * Thin wrapper over AndPermission.hasPermissions. The custom and once-only handlers call it
     * with one permission at a time to split a denied list.
     */
    public static  boolean hasPermission(Activity activity,String... permissions){
        return AndPermission.hasPermissions(activity, permissions);
    }

    /**
     * Strategy behind requestPermissionOnce.
     */
    private static void requestPermissionOnce(String... permissions) {
        if(mActivity == null){
            return;
        }
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if(authlistener != null){
                    authlistener.success();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                // Unlike requestPermission, this checks the full denied list, READ_PHONE_STATE
                // included.
                if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                    if (authlistener != null) {
                        authlistener.success();
                    }
                } else {
                    Log.i(SYAUTH.TAG, "onAction deniedPermissions");
                    // When no permission is permanently refused, nothing happens: no retry, no
                    // dialog and no listener call.
                    if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                        showSettingDialogOnce(mActivity, deniedPermissions,request);
                    }
                }
            }
        }).start();
    }

    /**
     * Strategy behind requestPermissionTip. It never shows a dialog and leaves any retry to the
     * listener.
     */
    private static void requestPermissionTip(String... permissions) {
        if(mActivity == null){
            return;
        }
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if(authlistener != null){
                    authlistener.success();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                // Otherwise reject receives the live request, so calling start on it re-runs these
                // same handlers.
                if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                    if (authlistener != null) {
                        authlistener.success();
                    }
                } else {
                    if(authlistener != null){
                        authlistener.reject(request);
                    }
                }
            }
        }).start();
    }

    /**
     * Strategy behind requestPermissionForce.
     */
    private static void requestPermissionForce(String... permissions){
        // Wraps the whole body in a null check instead of returning early; the effect is the same
        // as in the other strategies.
        if(mActivity != null){
            final PermissionRequest request = AndPermission.with(mActivity)
                    .runtime()
                    .permission(permissions)
                    .rationale(new RuntimeRationale());
            request.onGranted(new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    Log.i(SYAUTH.TAG, "onAction success");
                    if(authlistener != null){
                        authlistener.success();
                    }
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> deniedPermissions) {
                    if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                        if (authlistener != null) {
                            authlistener.success();
                        }
                    } else {
                        Log.i(SYAUTH.TAG, "onAction deniedPermissions");
                        if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                            Log.i(SYAUTH.TAG, "onAction hasAlwaysDeniedPermission");
                            showSettingDialog(mActivity, deniedPermissions,request);
                        } else {
                            request.start();
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * Strategy behind requestPermissionOnceToSetting.
     */
    private static void requestPermissionOnceToSetting(String... permissions){
        if(mActivity == null){
            return;
        }
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if(authlistener != null){
                    authlistener.success();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                    if (authlistener != null) {
                        authlistener.success();
                    }
                } else {
                    Log.i(SYAUTH.TAG, "onAction deniedPermissions");
                    // There is no hasAlwaysDeniedPermission check here, so even a first ordinary
                    // refusal goes to the settings dialog rather than to a new prompt.
                    showSettingDialog(mActivity, deniedPermissions,request);
                }
            }
        }).start();

    }

    /**
     * Reads the persisted denial record, stored through SyUtils as a JSON string under the key
     * uesr_deny_permissions. An absent or empty value yields an empty object.
     */
    private static JSONObject getUserDenyPermission(Activity activity){
        String deny_permissions_str = SyUtils.getCookieInfo(activity, "uesr_deny_permissions");
        JSONObject json = new JSONObject();
        if(deny_permissions_str != null && !deny_permissions_str.equals("")){
            json = SyUtils.strToJson(deny_permissions_str);
        }
        return json;
    }

    /**
     * Overwrites the whole stored record with the object's JSON text, so callers must read, change
     * and write back the full object.
     */
    private static void setUserDenyPermission(Activity activity,JSONObject jsobj){
        SyUtils.setCookieInfo(activity,"uesr_deny_permissions",jsobj.toString());
    }

    /**
     * Keeps, in input order, each permission whose stored value is not the string "1". For the
     * record {"android.permission.CAMERA":"1"} and input CAMERA, RECORD_AUDIO, the result is
     * [RECORD_AUDIO]. optString gives an empty string for missing keys, so unrecorded permissions
     * are kept.
     */
    private static List<String> filterDenyPermissions(Activity activity,String... permissions){
        JSONObject jsobj = getUserDenyPermission(activity);
        List<String> notDeniedPermissions = new ArrayList<>();
        for(String permission : permissions){
            if(jsobj.optString(permission) == null || !jsobj.optString(permission).equals("1")){
                notDeniedPermissions.add(permission);
            }
        }
        return notDeniedPermissions;
    }

    /**
     * Returns true when every given permission is recorded as refused. With no permissions given,
     * the filtered list is empty, so it also returns true.
     */
    public static boolean isUserPermissionDenyAll(Activity activity,String... permissions){
        List<String> notDeniedPermissions = filterDenyPermissions(activity,permissions);
        if(notDeniedPermissions.size() == 0){
            return true;
        }
        return false;
    }

    /**
     * Strategy behind requestPermissionOnceOnly.
     */
    private static void requestPermissionOnceOnly(String... permissions){
        if(mActivity == null){
            return;
        }
        // Recorded refusals are removed before asking, so the system prompt is not shown again for
        // them.
        List<String> permissionsToAsk = filterDenyPermissions(mActivity,permissions);

        // If every permission was already refused, reject receives null because no request exists
        // to restart, and listeners must handle that.
        if(permissionsToAsk.size() == 0){
            if(authlistener != null){
                authlistener.reject(null);
            }
            return;
        }
        String[] arr = listToArray(permissionsToAsk);
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(arr)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if(authlistener != null){
                    authlistener.success();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                if (AndPermission.hasPermissions(mActivity, listToArray(deniedPermissions))) {
                    if (authlistener != null) {
                        authlistener.success();
                    }
                } else {
                    // Records each denied permission that is still not held with the value "1",
                    // then saves the record before notifying the listener. A JSONException from
                    // put is only printed, leaving that one permission unrecorded.
                    JSONObject jsobj = getUserDenyPermission(mActivity);
                    for(String el : deniedPermissions){
                       if(!hasPermission(mActivity,el)){
                           try {
                               jsobj.put(el,"1");
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                       }
                    }
                    setUserDenyPermission(mActivity,jsobj);
                    if(authlistener != null){
                        // If the caller starts this request again, it still asks for every
                        // permission in arr, including any just recorded.
                        authlistener.reject(request);
                    }
                }
            }
        }).start();
    }

    /**
     * Core of the custom strategy. All results go to the captured CustomListener: fail code 1 when
     * getCustomParams returns null, 2 for an ordinary refusal and 3 for a permanent one. Each
     * failure carries the still-missing permissions and the permanent-refusal flag.
     */
    private static void requestPermissionCustom(final CustomListener customListener, final String... permissions){
        if(mActivity == null){
            return;
        }
        final PermissionRequest request = AndPermission.with(mActivity)
                .runtime()
                .permission(permissions)
                .rationale(new RuntimeRationale());
        request.onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                Log.i(SYAUTH.TAG, "onAction success");
                if (customListener != null) {
                    customListener.onSuccess();
                }
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> deniedPermissions) {
                // Keeps only the denied permissions that are still not held, checking them one at
                // a time. An empty result is treated as success.
                List<String> allDeniedPermissions = new ArrayList<>();
                for(String el : deniedPermissions){
                    if(!hasPermission(mActivity,el)){
                        allDeniedPermissions.add(el);
                    }
                }
                if( allDeniedPermissions.size() == 0){
                    if(customListener != null){
                        customListener.onSuccess();
                    }
                }else{
                    final String[] allDeniedPermissionsArr = listToArray(allDeniedPermissions);
                    if (AndPermission.hasPermissions(mActivity, allDeniedPermissionsArr)) {
                        if (customListener != null) {
                            customListener.onSuccess();
                        }
                    } else {
                        if(customListener != null){
                            // The permanent-refusal flag is computed from the full denied list,
                            // not from the filtered one.
                            final boolean userDenyForever = AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions);
                            final CustomParams customParams = customListener.getCustomParams();
                            if (customParams == null) {
                                customListener.onFail(1,"接口的getCustomParams不能返回null",allDeniedPermissionsArr,userDenyForever);
                                return;
                            }
                            Log.i(SYAUTH.TAG, "onAction deniedPermissions");
                            // A permanent refusal shows a dialog built from the getDialogSetting
                            // texts. Going to settings resumes the request; the exit button
                            // reports code 3 and then applies doOnClickExit.
                            if(userDenyForever){
                                Log.i(SYAUTH.TAG, "onAction hasAlwaysDeniedPermission");
                                new AlertDialog.Builder(mActivity).setCancelable(false)
                                        .setTitle(customParams.getDialogSettingTitle())
                                        .setMessage(customParams.getDialogSettingContent())
                                        .setPositiveButton(customParams.getDialogSettingToBtnText(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setPermission(request);
                                            }
                                        })
                                        .setNegativeButton(customParams.getDialogSettingExitBtnText(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                customListener.onFail(3,"拒绝的权限中包含不再询问的权限",allDeniedPermissionsArr,userDenyForever);
                                                doOnClickExit(customParams,request);
                                            }
                                        }).create().show();
                            }else{
                                Log.i(SYAUTH.TAG, "onAction only DeniedPermission");
                                // An ordinary refusal shows a single-button dialog. Pressing it
                                // reports code 2 and then applies doOnClickExit, so the listener
                                // hears of the failure before the app exits or the request
                                // restarts.
                                new AlertDialog.Builder(mActivity).setCancelable(false)
                                        .setTitle(customParams.getDialogTitle())
                                        .setMessage(customParams.getDialogContent())
                                        .setNegativeButton(customParams.getConfirmBtnText(), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                customListener.onFail(2,"都是拒绝的权限，没有不再询问的权限",allDeniedPermissionsArr,userDenyForever);
                                                doOnClickExit(customParams,request);
                                            }
                                        }).create().show();
                            }

                        }else{
                            // Without a listener the refusal is only logged: no dialog is shown
                            // and the request is not restarted.
                            Log.i(SYAUTH.TAG, "onAction deniedPermissions need set CustomListener!!!");
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * isExit takes precedence, so the app is killed whatever isRepeatRequest says. When neither
     * flag is set, the flow stops after onFail.
     */
    private static void doOnClickExit(CustomParams customParams,PermissionRequest request){
        if(customParams.isExit()){
            exitApp();
        }else{
            if(customParams.isRepeatRequest()){
                request.start();
            }
        }
    }
    /**
     * Kills the current process and then calls System.exit(0); no listener is notified here.
     */
    private static void exitApp(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
