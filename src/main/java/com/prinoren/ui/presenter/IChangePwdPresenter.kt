/*
 * initView receives the change-password fragment, and change is the page's single action. Callers
 * reach the view model and page data through the two getters, not through properties.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.ChangePwdFragment
import com.prinoren.ui.model.ChangePwdPageData

/**
 * Change-password page. Its presenter keeps the view model and page data private and hands them
 * out through these functions.
 */
interface IChangePwdPresenter {
    fun getSdkUiViewModel(): SdkUiViewModel

    fun getChangePwdPageData(): ChangePwdPageData

    fun initView(changePwdFragment: ChangePwdFragment)

    fun change()
}
