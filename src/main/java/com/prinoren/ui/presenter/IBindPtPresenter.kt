/*
 * The bind-account fragment passes itself to initView, and the page data holds its inputs.
 * getBindPtCode and bind are the page's two actions.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.BindPtFragment
import com.prinoren.ui.model.BindPtPageData

/**
 * Bind-account page: binds a platform e-mail account to the current login.
 */
interface IBindPtPresenter {
    val sdkUiViewModel: SdkUiViewModel
    val bindPtPageData: BindPtPageData

    fun initView(bindPtFragment: BindPtFragment)

    /** Requests the e-mail code for binding. */
    fun getBindPtCode()

    fun bind()
}
