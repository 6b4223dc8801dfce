// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: reads the channel's
// settings from the app manifest's <meta-data>.
package com.fenrotec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QGConfig {

    /**
     * The value of the application's meta-data key as text (a number such as android:value="0"
     * gives "0"), or "" when the manifest does not set it.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
