/*
 * AlertBindPresenter implements this: initView wires the page's buttons to bind, which opens the
 * bind-account page, and to skip, which finishes the login.
 */
package com.prinoren.ui.presenter

import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.AlertBindFragment

/**
 * The prompt after a login that still needs an e-mail account bound.
 */
interface IAlertBindPresenter {
    val sdkUiViewModel: SdkUiViewModel
    fun initView(alertBindFragment: AlertBindFragment)
    fun bind()
    fun skip()
}
