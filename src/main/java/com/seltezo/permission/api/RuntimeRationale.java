/*
 * Implements the permission library's rationale callback. It turns the requested permissions into
 * display names, builds a message from a string resource looked up by name, and lets the request
 * continue.
 */
package com.seltezo.permission.api;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.seltezo.permission.util.ResourceUtils;

import java.util.List;

/**
 * <p>Builds the rationale message and continues the permission request.</p>
 */
public final class RuntimeRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        List<String> permissionNames = Permission.transformText(context, permissions);
        int messageId = ResourceUtils.getStringId(context, "message_permission_rationale");

        // The names are joined one per line under the resource text.
        String permissionMessage = context.getResources().getString(messageId) + "\n" + TextUtils.join("\n", permissionNames);
        // This resumes the pending permission request.
        executor.execute();
    }
}
