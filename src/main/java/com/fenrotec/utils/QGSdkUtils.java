/*
 * Small helpers for the SDK: an MD5 hex digest, the network type, a device id, and a string save
 * into the SDK's prefs file through SharedPreferencesUtils. getDeviceID reads and writes its
 * generated id through the same file and key, so the id survives restarts.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class QGSdkUtils {
    /** The SDK's own prefs file. */
    private static final String PREFS = "quickgame";
    private static final String KEY_DEVICE_ID = "device_id";

    /** Lower-case hex MD5 of the UTF-8 bytes of str. */
    public static String getMD5Str(String str) {
        try {
            // str must not be null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte, so -1 becomes "ff" and 10 becomes "0a", and the 16-byte
                // digest always gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferencesUtils.saveValueToXML(context, PREFS, key, value);
    }

    /** "WIFI", "MOBILE" (or another connection type's name), or "NONE" when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /**
     * The device's ANDROID_ID; where there is none, an id made once and kept in the SDK's prefs.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is tried first on every call; the stored id is used only while ANDROID_ID is
        // empty.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = SharedPreferencesUtils.getStringValueFormXML(context, PREFS, KEY_DEVICE_ID);
        if (TextUtils.isEmpty(id)) {
            // A random UUID with its four hyphens removed, 32 hex characters, saved so later calls
            // return the same id.
            id = UUID.randomUUID().toString().replace("-", "");
            saveString(context, KEY_DEVICE_ID, id);
        }
        return id;
    }
}
