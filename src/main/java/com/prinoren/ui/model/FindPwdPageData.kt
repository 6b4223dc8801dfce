/*
 * Holds the find-password page's typed e-mail and code, both observable.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

class FindPwdPageData {
    val email = MutableLiveData<String>()
    val code = MutableLiveData<String>()
}
