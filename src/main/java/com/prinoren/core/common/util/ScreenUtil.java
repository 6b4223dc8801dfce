/*
 * Singleton helper for screen height, orientation, full-screen immersive windows and the display
 * cutout. Height reads the stored context's metrics. The cutout queries read the window of
 * ContextUtil's current activity, so they answer null or false until that activity is set and its
 * decor view is attached. requestFullScreen sets the window flags and cutout mode, then hides the
 * bars through hideNavigationBar.
 */
package com.prinoren.core.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/** Screen size, full-screen/immersive mode and the display cutout (notch). */
public class ScreenUtil {
    private static ScreenUtil instance;
    private final Context context;

    private ScreenUtil(Context context) {
        // Stores the application context when there is one, so the singleton holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ScreenUtil getInstance(Context context) {
        // Only the first call's context is kept; later arguments are ignored.
        if (instance == null) {
            instance = new ScreenUtil(context);
        }
        return instance;
    }

    public int getScreenHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public boolean isLandscape(Context context) {
        // Uses the passed context's configuration, not the stored one.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Full screen with no title, drawn into the cutout; call before setContentView. */
    public void requestFullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // SHORT_EDGES lets the window extend into a cutout on the screen's short edges. The
            // mode exists only from API 28, hence the version check.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        hideNavigationBar(window);
    }

    /** Immersive sticky: navigation and status bars hidden until swiped in. */
    @SuppressWarnings("deprecation")
    public void hideNavigationBar(Window window) {
        if (window == null) {
            return;
        }
        // The LAYOUT_ flags lay the content out as if the bars were hidden, so bars brought back
        // by a swipe overlay the content instead of resizing it. IMMERSIVE_STICKY hides them again
        // afterwards.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private DisplayCutout currentCutout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !ContextUtil.isCurrentActivityInitialized()) {
            return null;
        }
        Window window = ContextUtil.getCurrentActivity().getWindow();
        if (window == null) {
            return null;
        }
        // Root insets are null while the decor view is not attached, which reads as no cutout.
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    /** Whether the current activity's screen has a cutout. */
    public boolean isHasCutout() {
        return currentCutout() != null;
    }

    /** Whether the current activity draws into the cutout area. */
    public boolean isUseCutout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !ContextUtil.isCurrentActivityInitialized()) {
            return false;
        }
        Window window = ContextUtil.getCurrentActivity().getWindow();
        // Any mode but NEVER counts as using the cutout, the default mode included.
        return window != null && window.getAttributes().layoutInDisplayCutoutMode
                != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }

    /** The cutout's height (its safe inset on the side it sits), or null without a cutout. */
    public Integer getNotchHeight() {
        DisplayCutout cutout = currentCutout();
        if (cutout == null) {
            return null;
        }
        // Takes the largest safe inset of the four sides, so rotation doesn't matter. A top notch
        // with insets 80/0/0/0 gives 80, and the same notch in landscape with a left inset of 80
        // also gives 80.
        return Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
    }
}
