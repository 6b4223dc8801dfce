/*
 * Default delegate: a subclass overrides only the calls its platform needs. mActivity stays null
 * until Init runs, and mUnityPlayer until initUnityPlayer runs. Code in a subclass that uses
 * either field needs those calls to have happened first.
 */
package Common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the platform delegate that EngineActivity relays the game's SDKPlatform calls and every
 * lifecycle callback to. The defaults do nothing and answer 0, "" and false; a platform overrides
 * what it handles.
 */
public class PlatformBase {
    protected EngineActivity mActivity;
    protected UnityPlayer mUnityPlayer;

    /**
     * Only stores the activity and ignores the bundle. An override that skips super leaves
     * mActivity null.
     */
    public void Init(EngineActivity activity, Bundle bundle) {
        this.mActivity = activity;
    }

    public void initUnityPlayer(UnityPlayer unityPlayer) {
        this.mUnityPlayer = unityPlayer;
    }

    /**
     * Whether EngineActivity runs the base Activity's version of the named callback
     * ("onSaveInstanceState", "onRestoreInstanceState") after the delegate's.
     */
    public boolean isNeedCallSuper(String methodName) {
        // The default true means the base Activity's version always runs too.
        return true;
    }

    /**
     * Calls that return nothing; the default ignores both strings.
     */
    public void callMethodCallback(String method_name, String param_data) {
    }

    /**
     * method_name selects the action and method_param carries its data. These defaults ignore
     * both, so every call gets the neutral answer.
     */
    public int CallIntFunc(String method_name, String method_param) {
        return 0;
    }

    public String CallStringFunc(String method_name, String method_param) {
        return "";
    }

    /**
     * Boxed, but never null in this default.
     */
    public Boolean CallBoolFunc(String method_name, String method_param) {
        return false;
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onRestoreInstanceState(Bundle bundle) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
