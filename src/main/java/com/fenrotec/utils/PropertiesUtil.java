/*
 * Keeps one process-wide Properties table loaded from an assets file. initProperties loads it
 * under a class lock, and getPropertiesValue reads from the shared static table. Lookups made
 * before initProperties has run return an empty string, because the failure is caught.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    private static PropertiesUtil _instance;
    private static Properties properties;
    private static String PROPERTY_NAME = "leiting.properties";

    /**
     * Creates the shared table only if it does not exist yet, so a retry after a failed load
     * reuses the same table.
     */
    public PropertiesUtil() {
        if (properties == null) {
            properties = new Properties();
        }
    }

    /**
     * Loads the asset only on the first call. If opening or reading fails, the error is logged and
     * null is returned, so a later call tries again.
     */
    public synchronized static PropertiesUtil initProperties(Context context) {
        try {
            if (_instance == null) {
                _instance = new PropertiesUtil();
                try (InputStream in = context.getAssets().open(PROPERTY_NAME)) {
                    properties.load(in);
                }
                properties.isEmpty();
            }
        } catch (Exception e) {
            e.printStackTrace();
            _instance = null;
        }
        return _instance;
    }

    public static String getPropertiesValue(String key) {
        String value = "";
        try {
            String prop = properties.getProperty(key);
            if (!TextUtils.isEmpty(prop)) {
                // Properties.load reads the stream as ISO-8859-1, so re-encoding the value to
                // those bytes and decoding them as UTF-8 recovers text stored in the asset as
                // UTF-8; a missing or empty key yields an empty string, never null.
                value = new String(prop.getBytes("ISO-8859-1"), "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
