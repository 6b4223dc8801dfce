/*
 * Resolves a string resource ID by name at run time with Resources.getIdentifier, which is slower
 * than reading an R constant.
 */
package com.seltezo.permission.util;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, so this helper needs no R class of its own.
 */
public class ResourceUtils {
    /** 0 when there is no such string. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
