/*
 * Two-way result of the permission request policies: success, or reject with the request that can
 * be run again.
 */
package com.seltezo.permission.listener;

import com.yanzhenjie.permission.runtime.PermissionRequest;

/**
 * Result of the SYAUTH request policies.
 */
public interface authListener {
    void success();

    /** The request that was denied, to start again if wanted; null when nothing was asked. */
    void reject(PermissionRequest request);
}
