/*
 * Holds the reset state: the account and token are plain fields set by code, while pwd and pwd1
 * are LiveData inputs from the form.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

class ResetPwdPageData {
    /**
     * The account whose password is reset, and the token the find-password step returned.
     */
    var email: String = ""
    var resetPassToken: String = ""
    val pwd = MutableLiveData<String>()
    val pwd1 = MutableLiveData<String>()
}
