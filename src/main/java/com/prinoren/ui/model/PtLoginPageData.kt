/*
 * Holds login page input as observable values: the typed e-mail and password, and the last login's
 * e-mail, password and password length.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

class PtLoginPageData {
    val email = MutableLiveData<String>()
    val pwd = MutableLiveData<String>()
    val lastLoginEmail = MutableLiveData<String>()
    val lastLoginPwd = MutableLiveData<String>()
    val lastLoginPwdLength = MutableLiveData<Int>()

    /**
     * The masked text shown in place of a saved password.
     */
    var lastLoginPwdPlaceholder: String = ""
}
