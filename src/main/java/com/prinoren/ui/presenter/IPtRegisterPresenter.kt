/*
 * Register page contract: the page data holds e-mail, password and code, getPtRegisterCode asks
 * for the code, and ptRegister submits the form.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.PtRegisterFragment
import com.prinoren.ui.model.PtRegisterPageData

interface IPtRegisterPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val ptRegisterPageData: PtRegisterPageData
    fun initView(ptRegisterFragment: PtRegisterFragment)
    fun ptRegister()
    fun getPtRegisterCode()
}
