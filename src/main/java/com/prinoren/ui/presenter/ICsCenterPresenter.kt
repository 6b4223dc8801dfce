/*
 * initView receives the customer-service fragment, and each of the next functions is one page
 * action. onDestroy is the only lifecycle hook here, for the fragment to call when it is
 * destroyed.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.CsCenterFragment
import com.prinoren.ui.model.CsCenterPageData

/**
 * Customer-service page. Its presenter keeps the view model and page data private and hands them
 * out through these functions.
 */
interface ICsCenterPresenter {
    fun getSdkUiViewModel(): SdkUiViewModel

    fun getCsCenterPageData(): CsCenterPageData

    fun initView(csCenterFragment: CsCenterFragment)

    fun copyEmail()

    fun openCommunity()

    fun openQa()

    fun openManualCs()

    fun openDelSelf()

    fun onDestroy()
}
