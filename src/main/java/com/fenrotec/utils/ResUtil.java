/*
 * Maps a string resource name to its numeric id at run time through Resources.getIdentifier,
 * searching only the given context's own package.
 */
package com.fenrotec.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, so the SDK needs no R class of its own.
 */
public class ResUtil {

    /** The id of string resource name, or 0 when the app has none. */
    public static int getStringID(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
