/*
 * Holds change-password input as observable values; pwd and pwd1 hold the two entries of the new
 * password.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

/**
 * Page data of the change-password page: the old password and the new one typed twice.
 */
class ChangePwdPageData {
    val oldPwd = MutableLiveData<String>()
    val pwd = MutableLiveData<String>()
    val pwd1 = MutableLiveData<String>()
}
