/*
 * Holds bind-phone input; phone and code are observable, while areaCode is a plain field.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

/**
 * Page data of the bind-phone page: the chosen area code and the typed phone and SMS code.
 */
class BindPhonePageData {
    var areaCode: String? = null
    val phone = MutableLiveData<String>()
    val code = MutableLiveData<String>()
}
