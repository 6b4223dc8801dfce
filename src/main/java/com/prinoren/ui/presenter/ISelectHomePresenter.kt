/*
 * Needs only the shared view model and initView, because the page keeps no input and answers
 * through a callback.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.SelectHomeFragment

/**
 * Pay-channel select page: each choice answers SdkUiPresenter.selectCallback.
 */
interface ISelectHomePresenter {
    val sdkUiViewModel: SdkUiViewModel

    fun initView(selectHomeFragment: SelectHomeFragment)
}
