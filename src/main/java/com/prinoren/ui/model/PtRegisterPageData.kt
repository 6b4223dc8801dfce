/*
 * Holds the register form's e-mail, password and code inputs as observable LiveData.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

class PtRegisterPageData {
    val email = MutableLiveData<String>()
    val pwd = MutableLiveData<String>()
    val code = MutableLiveData<String>()
}
