/*
 * Picks a vendor from Build.MANUFACTURER and asks that vendor's own API, mostly through
 * reflection, so the app still loads on devices that lack those classes. Any failure, such as a
 * missing class or method or a wrong return type, is caught in getNotchHeight and becomes 0.
 * Unlisted makers also get 0. Where a vendor API only says whether a notch exists, the height is
 * either a fixed value or the status bar height.
 */
package Common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Notch height in pixels from the vendors' own notch APIs (Huawei, Xiaomi, OPPO, vivo), for screens
 * the platform cutout API (which EngineActivity asks first) does not describe. 0 means no notch.
 */
public class NotchUtils {
    private static final String TAG = "NotchUtils";

    /**
     * Matching is on lower-cased substrings, so either name in the first branch, in any case, goes
     * to the same method. A null manufacturer matches nothing and gives 0.
     */
    public static int getNotchHeight(Activity activity) {
        try {
            String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
            if (maker.contains("huawei") || maker.contains("honor")) {
                return huaweiNotchHeight(activity);
            } else if (maker.contains("xiaomi")) {
                return xiaomiNotchHeight(activity);
            } else if (maker.contains("oppo")) {
                // OPPO's notch is 80 px high on every model that has one.
                return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism") ? 80 : 0;
            } else if (maker.contains("vivo")) {
                // This branch only learns whether a notch exists, so it takes the status bar
                // height as the notch height.
                return vivoHasNotch(activity) ? statusBarHeight(activity) : 0;
            }
        } catch (Exception e) {
            Log.w(TAG, "getNotchHeight", e);
        }
        return 0;
    }

    private static int huaweiNotchHeight(Context context) throws Exception {
        Class<?> util = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
        // Called as a static method with a null target. The Boolean cast throws if anything else
        // comes back, and getNotchHeight catches that.
        if (!(Boolean) util.getMethod("hasNotchInScreen").invoke(null)) {
            return 0;
        }
        int[] size = (int[]) util.getMethod("getNotchSize").invoke(null);
        // Index 1 is taken as the height; a shorter array throws, and the caller turns that into
        // 0.
        return size[1];
    }

    private static int xiaomiNotchHeight(Context context) throws Exception {
        Class<?> props = Class.forName("android.os.SystemProperties");
        Method getInt = props.getMethod("getInt", String.class, int.class);
        // The property must be exactly 1; it reads as the default 0 when unset.
        if ((Integer) getInt.invoke(null, "ro.miui.notch", 0) != 1) {
            return 0;
        }
        int id = context.getResources().getIdentifier("notch_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no notch_height dimen, and then the
        // status bar height stands in.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : statusBarHeight(context);
    }

    private static boolean vivoHasNotch(Context context) throws Exception {
        Class<?> feature = context.getClassLoader().loadClass("android.util.FtFeature");
        // 0x20 is vivo's "has a notch" feature flag.
        return (Boolean) feature.getMethod("isFeatureSupport", int.class).invoke(null, 0x20);
    }

    private static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the framework has no status_bar_height dimen.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
