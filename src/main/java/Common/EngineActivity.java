/*
 * Connects a Unity game to the Android host. The activity builds a UnityPlayer as its only view,
 * forwards lifecycle, input, permission and result callbacks to the player and the platform
 * delegate, and answers JSON requests from the game. GameCallInto, CallIntFunc, CallBoolFunc and
 * CallStringFunc each parse the same module/func envelope and branch on the module string, handing
 * SDKPlatform requests to the delegate. GameCallInto and the int and string variants also serve
 * clipboard, brightness, network, package, install and gallery requests locally. Answers that
 * cannot be returned at once, such as photo saving, record permission and emulator detection,
 * travel back through EngineCallback.Do as a module, function and string result.
 */
package Common;

import Device.BatteryData;
import Device.SystemBright;

import Emulator.EmulatorHelper;

import Lame.LameUtil;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * Activity that hosts the UnityPlayer and relays every lifecycle, input and result callback to it
 * and to mSdkDelegate. The game calls in with JSON strings such as
 * {"module":"SystemData","func":"GetSafeTop"}. mSdkDelegate is never assigned in this class, yet
 * onStart, onResume, onPause and onDestroy use it, so a subclass must set it before those callbacks run.
 */
public class EngineActivity extends Activity {
    /**
     * Latest raw angle in degrees from the orientation listener; it can be
     * OrientationEventListener.ORIENTATION_UNKNOWN (-1) while the device lies flat.
     */
    public int mLastOrientation = 0;
    /**
     * Starts at 3 (landscape left in the listener's mapping) until the first orientation event
     * arrives, and is the value that OrientationChanged returns to the game.
     */
    public int mOrientationDir = 3;

    protected UnityPlayer mUnityPlayer;
    protected PlatformBase mSdkDelegate;
    /**
     * Becomes true on the first SubmitExtendData request, so the crash-report user is set at most
     * once per activity instance; later submissions still reach the delegate.
     */
    protected boolean set_report_user = false;

    OrientationEventListener mOrientationListener;

    /**
     * Hook that lets a subclass rewrite the "unity" intent extra; the default returns it
     * unchanged, including null when the extra is absent.
     */
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        // The rewritten value is stored back in the intent before the player is constructed on the
        // next lines.
        getIntent().putExtra("unity", cmdLine);

        this.mUnityPlayer = new UnityPlayer(this);
        this.setContentView(this.mUnityPlayer);
        // Gives the player view input focus at once.
        this.mUnityPlayer.requestFocus();

        // Crash reporting starts with the application context rather than the activity, so it does
        // not hold on to this activity.
        CrashReport.initCrashReport(getApplicationContext());

        // Keeps mOrientationDir (Unity's ScreenOrientation: 1 portrait, 2 upside down, 3 landscape
        // left, 4 landscape right) in step with the screen's rotation as the device turns.
        mOrientationListener = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                mLastOrientation = orientation;
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Only the display rotation decides the value; the raw angle is just recorded.
                // Example: rotation 90 gives 3, 270 gives 4, 180 gives 2, and 0 falls through to
                // 1.
                mOrientationDir = rotation == Surface.ROTATION_90 ? 3 : rotation == Surface.ROTATION_270 ? 4 : rotation == Surface.ROTATION_180 ? 2 : 1;
            }
        };
        // Events start arriving only after enable; onDestroy disables the listener again.
        mOrientationListener.enable();
    }
    /**
     * The player is torn down first, then the delegate, then the listener stops and the battery
     * receiver set up by BatteryModule requests is removed, all before the base class finishes.
     */
    protected void onDestroy() {
        this.mUnityPlayer.destroy();
        this.mSdkDelegate.onDestroy();
        this.mOrientationListener.disable();
        BatteryData.UnRegisterReceiver(this);
        super.onDestroy();
    }
    /**
     * The delegate pauses before the base class, and the player pauses last.
     */
    protected void onPause() {
        this.mSdkDelegate.onPause();
        super.onPause();
        this.mUnityPlayer.onPause();
    }
    /**
     * Right after the player resumes, it is told the window has focus, without waiting for
     * onWindowFocusChanged.
     */
    protected void onResume() {
        this.mSdkDelegate.onResume();
        super.onResume();
        this.mUnityPlayer.onResume();
        this.mUnityPlayer.windowFocusChanged(true);
    }
    protected void onStart() {
        this.mSdkDelegate.onStart();
        super.onStart();
        this.mUnityPlayer.onStart();
    }
    protected void onRestart() {
        this.mSdkDelegate.onRestart();
        super.onRestart();
    }
    protected void onStop() {
        this.mSdkDelegate.onStop();
        super.onStop();
        this.mUnityPlayer.onStop();
    }
    public void onLowMemory() {
        super.onLowMemory();
        this.mUnityPlayer.lowMemory();
    }
    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL reaches the player as low memory; every other level goes
     * only to the base class.
     */
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            this.mUnityPlayer.lowMemory();
        }
    }
    /**
     * setIntent comes last, so later getIntent calls, including the one in onCreate's hook path,
     * see the new intent.
     */
    public void onNewIntent(Intent intent) {
        this.mSdkDelegate.onNewIntent(intent);
        this.mUnityPlayer.newIntent(intent);
        this.setIntent(intent);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.mSdkDelegate.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Here the player hears of the change before the delegate, the reverse of the lifecycle
     * callbacks above.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mUnityPlayer.configurationChanged(newConfig);
        this.mSdkDelegate.onConfigurationChanged( newConfig);
    }
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.mUnityPlayer.windowFocusChanged(hasFocus);
        this.mSdkDelegate.onWindowFocusChanged(hasFocus);
    }
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to the player. All others take the normal dispatch
        // path, which ends in onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return this.mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    /**
     * Key-up and key-down events go only to the player, and its return value is the handled flag.
     * The base Activity handling, such as back-key finishing, is never invoked.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }
    /**
     * Touch and generic motion events bypass the base class entirely.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }
    public boolean onGenericMotionEvent(MotionEvent event) {
        return this.mUnityPlayer.injectEvent(event);
    }

    /**
     * Fire-and-forget entry point. Any malformed JSON or missing key, including module or func, is
     * caught and only logged. Example: {"module":"SystemBright","func":"SetBright","bright":120}
     * reaches SystemBright.SetBright with 120.
     */
    public void GameCallInto(String param) {
        Log.i("GameCallInto","GameCallInto:"+param);
        try {
            JSONObject params = new JSONObject(param);
            String strModule = params.getString("module");
            String strFunc = params.getString("func");
            if (strModule.equals("SDKPlatform")) {
                // Every SDKPlatform request is forwarded with the full JSON before the local
                // SubmitExtendData check.
                mSdkDelegate.callMethodCallback(strFunc, param);

                if(strFunc.equals("SubmitExtendData"))
                {
                    if(set_report_user==false)
                    {
                        // The flag is set before the names are read. A first call that lacks
                        // server_name or role_name therefore throws into the catch, and later
                        // calls do not set the user.
                        set_report_user = true;
                        String server_name = params.getString("server_name");
                        String player_name = params.getString("role_name");
                        // The user string joins the two fields with a comma, so server_name "S1"
                        // and role_name "Hero" give "S1,Hero".
                        EngineCallback.SetCrashReportUser(server_name + "," + player_name);
                    }
                }

            }
            else if (strModule.equals("PhonePhoto")) {
                // PhonePhoto requests go to the overridable GameCallIntoCustom with the raw JSON;
                // the base version does nothing.
                GameCallIntoCustom(param);
            } else if (strModule.equals("SDKBudly") || strModule.equals("SDKIFLYTEK")){
                // These two modules are accepted and ignored.
                ;
            } else if (strModule.equals("BatteryModule")) {
                // Battery monitoring starts for any func under this module.
                BatteryData.InitBatteryState(this);
            } else if (strModule.equals("ChatSpeaker")) {
                if (strFunc.equals("Convert")) {
                    String wavSavePath = params.getString("wavPath");
                    String mp3SavePath = params.getString("mp3Path");
                    LameUtil.convertmp3(wavSavePath,mp3SavePath);
                    // Logged only after convertmp3 returns without throwing.
                    Log.i("Lame","Convert Finished!!!");
                }
            } else if (strModule.equals("SystemBright")) {
                if (strFunc.equals("SetBright")) {
                    int bright = params.getInt("bright");
                    SystemBright.SetBright(this, bright);
                }
            } else if (strModule.equals("SystemData")) {
                if (strFunc.equals("Clipboard")) {
                    String data = params.getString("data");
                    // Only the Clipboard func is handled; it needs a data key.
                    SetClipboard(data);
                }
            } else if (strModule.equals("SDKSystem")) {
                if (strFunc.equals("RecordPermission")) {
                    ///请求录音权限
                    checkRecordPermission();
                }else if (strFunc.equals("SavePhoto")){
                    String data = params.getString("path");
                    // Returns at once; the gallery result arrives later through EngineCallback.
                    savePhoto(this, data);
                }
            }
        }catch (Exception e){
            Log.e("GameCallInto",e.toString());
        }
    }
    /**
     * Replaces the primary clip with plain text under a fixed label; a null manager would throw
     * into the caller's catch.
     */
    public void SetClipboard(String data){
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", data);
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Subclass hook for PhonePhoto requests.
     */
    public void GameCallIntoCustom(String param) {
        ;
    }

    /**
     * Synchronous int query. 0 is returned for unknown modules or funcs, the ignored modules,
     * malformed JSON, missing keys and failures, as well as for real zero results.
     */
    public int CallIntFunc(String param){
        try {
            JSONObject params = new JSONObject(param);
            String strModule = params.getString("module");
            String strFunc = params.getString("func");

            if(strModule.equals("SDKPlatform"))
            {
                // The delegate's value is returned as is.
                return  mSdkDelegate.CallIntFunc(strFunc, param);
            }
            else if (strModule.equals("SDKBudly") || strModule.equals("SDKIFLYTEK"))
            {

            }else if (strModule.equals("SystemBright")) {
                if (strFunc.equals("GetBright")) {
                    return SystemBright.getSystemBrightness(this);
                }
            }else if (strModule.equals("SystemData")) {
                // The result is the largest of the four cutout insets. Example: portrait with top
                // 80 and the rest 0 gives 80; landscape with left 90 and top 0 gives 90.
                if(strFunc.equals("GetSafeTop")){
                    int result = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // Before the decor view is attached, getRootWindowInsets returns null. The
                        // resulting exception lands in the outer catch and returns 0 without the
                        // notch fallback.
                        DisplayCutout cut = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                        if (cut != null) {
                            int top = cut.getSafeInsetTop();
                            int left = cut.getSafeInsetLeft();
                            int bottom = cut.getSafeInsetBottom();
                            int right = cut.getSafeInsetRight();

                            if(bottom > top)
                            {
                                result = bottom;
                            }else
                            {
                                result = top;
                            }
                            if(left > result)
                            {
                                result = left;
                            }
                            if(right > result)
                            {
                                result = right;
                            }
                        }
                    }
                    // The notch helper is used below Android P, when there is no cutout, or when
                    // every inset is 0.
                    if(result == 0)
                    {
                        result = NotchUtils.getNotchHeight(this);
                    }
                    return result;
                }else if(strFunc.equals("OrientationChanged"))
                {
                    return mOrientationDir;
                }
                else if(strFunc.equals("GetApkVersionCode")){
                    try {
                        String packageName = getPackageName();
                        PackageManager pm = getPackageManager();
                        PackageInfo info = pm.getPackageInfo(packageName,0);
                        // The legacy int versionCode is returned, and 0 if the lookup fails.
                        return info.versionCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }else if (strModule.equals("NetWorkSetting")) {
                if (strFunc.equals("GetNetworkType")) {
                    // The result is the bit set built by getNetworkSupportTypes.
                    return getNetworkSupportTypes();
                }
            }
        }catch (Exception e){
            ;
        }
        return  0;
    }

    /**
     * Returns bit flags: 1 for a non-loopback IPv4 address and 2 for a non-loopback IPv6 address.
     * Example: both present gives 1 + 2 = 3, IPv6 only gives 2, none gives 0.
     */
    public int getNetworkSupportTypes() {
        int networkType = 0;
        try {
            boolean isIPv4Support = false;
            boolean isIPv6Support = false;
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Only loopback addresses are skipped, so an IPv6 link-local address alone
                    // sets the IPv6 flag.
                    if (!address.isLoopbackAddress()) {
                        if (address instanceof Inet4Address) {
                            isIPv4Support = true;
                        }
                        if (address instanceof Inet6Address) {
                            isIPv6Support = true;
                        }
                    }
                }
            }
            // The flags are combined only after the full scan, so an exception partway through
            // leaves networkType at 0.
            networkType = isIPv4Support ? 1 : 0;
            if (isIPv6Support) {
                networkType = networkType + 2;
            }
        } catch (Exception e) {
            Log.i("SDKDelegate", "isIPv4Supported Exception: ", e);
        }
        Log.i("SDKDelegate", "getNetworkSupportTypes =" + networkType);
        return networkType;
    }

    /**
     * Only SDKPlatform can produce anything but false; every other module, and any parse failure,
     * gives false.
     */
    public Boolean CallBoolFunc(String param){
        try {
            JSONObject params = new JSONObject(param);
            String strModule = params.getString("module");
            String strFunc = params.getString("func");
            if(strModule.equals("SDKPlatform"))
            {
                return  mSdkDelegate.CallBoolFunc(strFunc, param);
            }else if (strModule.equals("SDKBudly")){

            }else if (strModule.equals("SDKIFLYTEK")){

            }
        }catch (Exception e){
            return false;
        }
        return  false;
    }

    /**
     * Synchronous string query. "" is returned for anything unhandled, for missing permission, and
     * for any caught exception.
     */
    public String CallStringFunc(String param){
        try {
            JSONObject params = new JSONObject(param);
            String strModule = params.getString("module");
            String strFunc = params.getString("func");
            if (strModule.equals("SDKPlatform")) {
                return mSdkDelegate.CallStringFunc(strFunc, param);
            } else if (strModule.equals("SDKBudly") || strModule.equals("SDKIFLYTEK")) {

            } else if (strModule.equals("SDKSystem")) {
                if (strFunc.equals("GetIMEI")) {
                    // Without READ_PHONE_STATE the branch falls through to "". An exception thrown
                    // by the telephony calls is caught by the outer handler and also yields "".
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                        String imei = "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imei = tm.getImei();
                        } else {
                            imei = tm.getDeviceId();
                        }
                        return imei;
                    }
                } else if (strFunc.equals("GetObbPath")) {
                    try {
                        String packageName = getPackageName();
                        PackageManager pm = getPackageManager();
                        PackageInfo info = pm.getPackageInfo(packageName,0);
                        int versionCode = info.versionCode;
                        File file = Environment.getExternalStorageDirectory();
                        String filename = "";
                        // Probes the main OBB from the current versionCode down to 0. Example:
                        // version 5 checks main.5 first, then main.4, and so on, stopping at the
                        // first that exists. If none exists, the path built for main.0 is
                        // returned.
                        for(int i=0;i<=versionCode;i++)
                        {
                            String name="main."+(versionCode-i)+"."+packageName+".obb";
                            filename = file.toString()+"/"+"Android/obb/"+packageName +"/"+name;
                            if(fileIsExists(filename))
                            {
                                break;
                            }
                        }
                        Log.i("GetObbPath",filename);
                        return filename;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                } else if (strFunc.equals("InstallApp")) {
                    // The APK path comes from the data key. Nothing is returned for InstallApp
                    // besides the final "".
                    String filename = params.getString("data");
                    Log.i("InstallApp",filename);
                    File file = new File(filename);
                    if(file.exists())
                    {
                        try
                        {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            // NEW_TASK and the read grant let the installer open the content URI.
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Log.i("InstallApp","ver:"+Build.VERSION.SDK_INT);
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority is the package name plus a fixed suffix. getUriForFile
                            // throws if no provider with that authority is declared, and the catch
                            // below only logs it.
                            install.setDataAndType(FileProvider.getUriForFile(getApplicationContext(),this.getPackageName()+".fileprovider.seltezo", file),
                                                   "application/vnd.android.package-archive");
                            Log.i("InstallApp","startActivity");
                            startActivity(install);
                        }catch (Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        Log.i("InstallApp","Finish");
                    }else
                    {
                        Log.i("InstallApp","FileNotExist");
                    }
                } else if (strFunc.equals("GetPackageName")) {
                    try {
                        String packageName = getPackageName();
                        PackageManager pm = getPackageManager();
                        PackageInfo info = pm.getPackageInfo(packageName,0);
                        // Returns the package name as read back from PackageManager, or "" on
                        // failure.
                        return info.packageName;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                } else if (strFunc.equals("GetPhoneInfo")) {
                    try {
                        return EmulatorHelper.getDeviceInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                } else if (strFunc.equals("GetSimulatorType")) {
                    try {
                        // The call itself returns "" at once, so the game must wait for the
                        // GetSimulatorType callback for the answer.
                        EmulatorHelper.isEmulator(this, new EmulatorHelper.OnEmulatorListener() {
                            @Override
                            public void onResult(boolean isEmulator) {
                                // 结果异步回调给游戏：1 为模拟器，0 为真机
                                EngineCallback.Do("SDKSystem", "GetSimulatorType", isEmulator?"1":"0");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }
        }catch (Exception e){
            return "";
        }
        return  "";
    }

    /**
     * Works on a new thread so the decode and write stay off the caller's thread. A missing source
     * file ends the thread without any callback; otherwise the game gets "1" or "0".
     */
    private void savePhoto(final Activity activity, final String filePath) {
        Log.i("SDKDelegate","!!!savePhoto~~~~~~~~~");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(filePath);
                if(!file.exists())
                {
                    Log.i("SDKDelegate","!!!savePhoto file not exist="+filePath+"~~~~~~~~~");
                    return;
                }
                Uri uri = null;
                OutputStream os = null;
                try {
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues contentValues  = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.TITLE, file.getName());
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                    // A new entry is created in shared external images, and its URI is the target
                    // of the write below.
                    uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    os = contentResolver.openOutputStream(uri);
                    // decodeFile returns null for data it cannot decode. compress then throws,
                    // which leads to the cleanup path and a "0" callback.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                    // The image is always re-encoded as PNG at quality 100, matching the declared
                    // MIME type, whatever the source format.
                    bitmap.compress(Bitmap.CompressFormat.PNG,100, os);

                    os.flush();
                    os.close();
                    contentValues.clear();
                    // The recorded size is the source file's length, not the length of the PNG
                    // just written.
                    contentValues.put(MediaStore.Images.Media.SIZE,new File(filePath).length());
                    contentResolver.update(uri, contentValues,null,null );
                    Log.i("SDKDelegate","!!!savePhoto file ="+filePath+" success");
                    EngineCallback.Do("SDKSystem", "SavePhoto", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("SDKDelegate","!!!savePhoto file ="+filePath+" exception="+e.toString()+"~~~~~~~~~");
                    // The half-written gallery entry goes with the failure.
                    try {
                        if (os != null) os.close();
                        if (uri != null) activity.getContentResolver().delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                    EngineCallback.Do("SDKSystem", "SavePhoto", "0");
                }
            }
        }).start();
    }


    /**
     * Gives false for a missing path and for any exception thrown while checking it.
     */
    public boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Starts crash reporting again with the application context, as onCreate already does.
     */
    public void InitBuglySDK(){
        CrashReport.initCrashReport(getApplicationContext());
        Log.i("BuglySDK","InitBuglySDK");
    }

    /**
     * The same code also reaches the delegate first in onRequestPermissionsResult, so a delegate
     * request using 0 would hit the record branch too.
     */
    public static final int REQUEST_RECORD_PERMISSION = 0;
    /**
     * When the permission is already granted, "1" is sent at once; otherwise the answer comes from
     * onRequestPermissionsResult after the dialog.
     */
    public void checkRecordPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { // 未授权
            //进行授权
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
        } else {
            EngineCallback.Do("SDKSystem", "RecordPermission", "1");
        }
    }

    /**
     * The delegate sees every request code before the base class and the local record-permission
     * handling.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.mSdkDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_PERMISSION:
                // A dismissed dialog delivers empty arrays and, like a denial, reports "0".
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {//这里是拒绝后的提示
                    Log.e("checkRecordPermission", "用户拒绝了权限");
                    EngineCallback.Do("SDKSystem", "RecordPermission", "0");
                } else {
                    Log.e("checkRecordPermission", "授权成功");
                    EngineCallback.Do("SDKSystem", "RecordPermission", "1");
                }
                break;
        }
    }

    /**
     * The base class, and with it default view-state saving, runs only when the delegate asks for
     * it.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        this.mSdkDelegate.onSaveInstanceState( savedInstanceState);
        if (this.mSdkDelegate.isNeedCallSuper("onSaveInstanceState")) {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    /**
     * Base restoration likewise depends on the delegate's isNeedCallSuper answer.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        this.mSdkDelegate.onRestoreInstanceState( savedInstanceState);
        if (this.mSdkDelegate.isNeedCallSuper("onRestoreInstanceState")) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

}
