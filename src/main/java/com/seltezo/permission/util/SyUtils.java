/*
 * Passes cookie-info reads and writes unchanged to SdkUtils, and parses stored text into a
 * JSONObject. A caller can chain getCookieInfo into strToJson without catching JSONException: text
 * such as "[1]" or "abc" logs a warning and yields an empty object.
 */
package com.seltezo.permission.util;

import android.content.Context;
import android.util.Log;

import com.dravirel.channel.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SY SDK's key/value store ("cookie info") is SdkUtils' (preferences "SYSDKINFO"); this adds
 * the JSON parsing the permission helper needs.
 */
public class SyUtils {
    public static String getCookieInfo(Context context, String key) {
        return SdkUtils.getCookieInfo(context, key);
    }

    public static void setCookieInfo(Context context, String key, String value) {
        SdkUtils.setCookieInfo(context, key, value);
    }

    /** An empty object when the text is not a JSON object. */
    public static JSONObject strToJson(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            Log.w("SyUtils", "not a JSON object: " + str);
            return new JSONObject();
        }
    }
}
