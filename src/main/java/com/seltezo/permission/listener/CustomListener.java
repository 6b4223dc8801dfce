/*
 * The requester reads getCustomParams while handling a denial and ends with either onSuccess or
 * onFail. onFail also gets every denied permission and whether any of them is always denied.
 */
package com.seltezo.permission.listener;

import com.seltezo.permission.api.CustomParams;

/**
 * Result of SYAUTH.requestPermissionCustom, which also asks it for the dialog texts.
 */
public interface CustomListener {
    void onSuccess();

    /** The texts and switches of the dialogs; null ends a denial with onFail code 1. */
    CustomParams getCustomParams();

    /**
     * code 1: getCustomParams returned null; 2: denied, the dialog's button was pressed;
     * 3: denied for good, the settings dialog's exit button was pressed.
     */
    void onFail(int code, String msg, String[] allDeniedPermission, boolean hasAlwaysDeniedPermission);
}
