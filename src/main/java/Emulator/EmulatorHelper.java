/*
 * isEmulator runs checkEmulator on a new thread. checkEmulator tries the cheap tests first and
 * stops at the first hit: build strings, qemu system properties, files an emulator leaves,
 * installed packages, and finally the lack of both a light sensor and a camera. getDeviceInfo is
 * separate and returns the raw build values that a caller can send alongside the verdict. Nothing
 * is cached, so each isEmulator call repeats every test on a fresh thread.
 */
package Emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device description and emulator detection. An emulator is recognised by its build (generic or
 * sdk builds, goldfish/ranchu/vbox hardware, qemu properties or files) or by the apps and files
 * that Android emulators for PCs (BlueStacks, Nox, MuMu, LDPlayer, Genymotion, ...) install.
 */
public class EmulatorHelper {
    private static final String TAG = "EmulatorHelper";

    /**
     * Called on the checking thread, not the caller's, so UI work inside it must be posted to the
     * main thread.
     */
    public interface OnEmulatorListener {
        void onResult(boolean isEmulator);
    }

    /**
     * Each name is looked up with getPackageInfo; any one installed counts as an emulator.
     */
    private static final String[] EMULATOR_PACKAGES = {
            "com.bluestacks.appmart", "com.bluestacks.home", "com.bignox.app", "com.vphone.launcher",
            "com.mumu.launcher", "com.netease.mumu.cloner", "com.ldmnq.launcher3", "com.android.ld.appstore",
            "com.microvirt.launcher", "com.microvirt.market", "com.kaopu001.tiantianserver",
            "com.genymotion.superuser", "com.google.android.launcher.layouts.genymotion",
    };

    /**
     * Each path is tested with File.exists; any one present counts as an emulator.
     */
    private static final String[] EMULATOR_FILES = {
            "/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd",
            "/system/bin/nox-prop", "/system/bin/ldinit", "/system/bin/microvirtd", "/data/.bluestacks.prop",
    };

    /** The build's description, as JSON. */
    public static String getDeviceInfo() {
        // sdk goes in as a number, and the other fields go in as the strings Build reports.
        JSONObject json = new JSONObject();
        try {
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("device", Build.DEVICE);
            json.put("product", Build.PRODUCT);
            json.put("hardware", Build.HARDWARE);
            json.put("board", Build.BOARD);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("release", Build.VERSION.RELEASE);
            json.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo", e);
        }
        return json.toString();
    }

    /** Checks on a background thread; the listener is called on that thread. */
    public static void isEmulator(final Context context, final OnEmulatorListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = checkEmulator(context);
                Log.i(TAG, "isEmulator=" + result);
                // With a null listener the test still runs, but its result is only logged.
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }, "EmulatorCheck").start();
    }

    /**
     * Package-private and synchronous. It touches the file system and the package manager, which
     * is why isEmulator moves it off the caller's thread.
     */
    static boolean checkEmulator(Context context) {
        // Build strings and properties come first because they need no file or package lookups.
        if (emulatorBuild() || qemuProperty()) {
            return true;
        }
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : EMULATOR_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the return means the package is installed.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // A phone has a light sensor and a camera; PC emulators usually have neither.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor service counts the same as a missing light sensor.
        boolean noLight = sensors == null || sensors.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
        boolean noCamera = !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // Both must be missing: a device with a light sensor but no camera is not flagged.
        return noLight && noCamera;
    }

    private static boolean emulatorBuild() {
        // Lower-cased, with null turned into "", so the tests below ignore case and can't throw.
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        // && binds tighter than ||, so the brand test only counts when the device also starts with
        // "generic". Any other single match decides.
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("vbox")
                || model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic")
                || product.equals("sdk") || product.equals("google_sdk") || product.startsWith("sdk_")
                || product.contains("vbox86p") || product.contains("emulator") || product.contains("simulator")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.contains("vbox86")
                || hardware.contains("nox") || hardware.contains("ttvm");
    }

    private static boolean qemuProperty() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class, String.class);
            // Either property set to exactly "1" counts; an unset property reads as the ""
            // default.
            return "1".equals(get.invoke(null, "ro.kernel.qemu", "")) || "1".equals(get.invoke(null, "ro.boot.qemu", ""));
        } catch (Exception e) {
            // If reflection fails, this test reports no emulator and checkEmulator moves on to the
            // files and packages.
            return false;
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
}
