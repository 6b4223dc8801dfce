/*
 * Wraps Android SharedPreferences so callers can save and read single string, boolean, int and
 * long values in a named private preferences file. Every save opens the file by name, writes one
 * key through an editor and commits it. Every read returns a fixed default (empty string, false or
 * zero) when the key is absent.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 操作SharedPreferences  xml
 */

public class SharedPreferencesUtils {

    // 获得SharedPreferences
    public static SharedPreferences getSharedPreferences(Context context,
                                                         String name) {
        // MODE_PRIVATE keeps the file to this app. The same name always maps to the same file, so
        // saves and reads share data only when given the same xmlFileName.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * 字符串保存到xml文件中
     */
    public static void saveValueToXML(Context context, String xmlFileName, String key, String Value) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName).edit();
        editor.putString(key, Value);
        // commit() writes to disk before returning, so a read made right after sees the new value.
        // Its boolean result is ignored here.
        editor.commit();
    }

    /**
     * boolean  保存到xml文件中
     */
    public static void saveValueToXML(Context context, String xmlFileName, String key, boolean Value) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName).edit();
        editor.putBoolean(key, Value);
        editor.commit();
    }

    /**
     * int  保存到xml文件中
     */
    public static void saveIntValueToXML(Context context, String xmlFileName, String key, int Value) {
        // This saver has its own name, unlike the overloaded string, boolean and long savers.
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName).edit();
        editor.putInt(key, Value);
        editor.commit();
    }

    /**
     * long    保存到xml文件中
     */
    public static void saveValueToXML(Context context, String xmlFileName, String key, long Value) {
        SharedPreferences.Editor editor = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName).edit();
        editor.putLong(key, Value);
        editor.commit();
    }

    /**
     * 从xml文件中获取记录
     */
    public static int getIntValueFormXML(Context context, String xmlFileName, String key) {
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName);
        // An absent key yields 0, so a stored 0 and a missing key cannot be told apart.
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * 从xml文件中获取记录
     */
    public static String getStringValueFormXML(Context context, String xmlFileName, String key) {
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName);
        // Returns the empty string, not null, when the key is absent.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 从xml文件中获取boolean的记录
     */
    public static boolean getBooleanValueFormXML(Context context, String xmlFileName, String key) {
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName);
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * 从xml文件中获取记录
     */
    public static long getLongValueFormXML(Context context, String xmlFileName, String key) {
        SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context, xmlFileName);
        // Reading a key that was saved with a different type throws ClassCastException, so each
        // getter must be paired with its matching saver.
        return sharedPreferences.getLong(key, 0);
    }

}
