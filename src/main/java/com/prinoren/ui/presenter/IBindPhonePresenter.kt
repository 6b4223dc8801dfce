/*
 * Contract between the bind-phone fragment and its presenter. The fragment hands itself to
 * initView, and the presenter exposes the shared view model and the page's input data.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.BindPhoneFragment
import com.prinoren.ui.model.BindPhonePageData

/**
 * Bind-phone page: binds a phone number, confirmed by an SMS code, to the current login.
 */
interface IBindPhonePresenter {
    val sdkUiViewModel: SdkUiViewModel
    val bindPhonePageData: BindPhonePageData

    fun initView(bindPhoneFragment: BindPhoneFragment)

    /** Requests the SMS code for the typed phone. */
    fun getBindPhoneCode()

    fun bindPhone()
}
