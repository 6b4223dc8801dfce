/*
 * SetBright overrides the window's brightness, and getSystemBrightness reads the system setting.
 * The two are independent, so the getter returns the setting, not the value SetBright last
 * applied.
 */
package Device;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

/**
 * Screen brightness on the 0-255 scale of the system setting. SetBright changes only the game
 * window's brightness (no system setting is written); a negative value hands the window back to
 * the system brightness.
 */
public class SystemBright {
    private static final String TAG = "SystemBright";

    /** May be called from the engine's thread; the window is changed on the UI thread. */
    public static void SetBright(final Activity activity, final int bright) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // Window brightness runs 0-1, so 128 becomes 128/255 ≈ 0.502, and anything above
                // 255 clamps to 1.
                lp.screenBrightness = bright < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        : Math.min(bright, 255) / 255f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    /** The system brightness setting, 0-255; 0 when it can't be read. */
    public static int getSystemBrightness(Activity activity) {
        try {
            // The stored value is returned as is, with no clamping.
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.w(TAG, "no brightness setting", e);
            return 0;
        }
    }
}
