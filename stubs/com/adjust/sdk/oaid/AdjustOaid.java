// Stand-in for the Adjust OAID plugin (com.adjust.sdk:adjust-android-oaid), which can't be had here.
// The real plugin lets Adjust read the device's OAID through the MSA/HMS libraries; those are absent
// here, so the stand-in only records that OAID reading was asked for.
package com.adjust.sdk.oaid;

import android.content.Context;

public final class AdjustOaid {
    private static volatile boolean readOaid;

    private AdjustOaid() {
    }

    /**
     * Only records whether a context was given; the real plugin makes Adjust read the device's
     * OAID.
     */
    public static void readOaid(Context context) {
        readOaid = context != null;
    }


    public static boolean isReadOaid() {
        return readOaid;
    }
}
