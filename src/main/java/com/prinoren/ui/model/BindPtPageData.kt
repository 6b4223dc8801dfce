/*
 * Holds bind-account input as observable values, plus two plain flags for where the page came
 * from.
 */
package com.prinoren.ui.model

import androidx.lifecycle.MutableLiveData

/**
 * Page data of the bind-account page: the typed e-mail, password and code, and where the page
 * was opened from (user center or payment).
 */
class BindPtPageData {
    val email = MutableLiveData<String>()
    val pwd = MutableLiveData<String>()
    val code = MutableLiveData<String>()
    var isFromUserCenter = false

    /**
     * Names the getter fromPayment on the JVM, since the function below already takes
     * isFromPayment().
     */
    @get:JvmName("fromPayment")
    var isFromPayment = false

    /** The same flag, for the callers that ask it as a call. */
    fun isFromPayment() = isFromPayment
}
