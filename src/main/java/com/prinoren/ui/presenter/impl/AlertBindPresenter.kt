/*
 * Wires the alert page's back, bind and skip buttons. bind swaps in the bind-account page on the
 * current SDK UI activity. skip resumes the login with the stored result, passing it through
 * ISdkRealnamePresenter.realName before SdkUiPresenter.onLogin.
 */
package com.prinoren.ui.presenter.impl

import com.prinoren.task.CommonDataDepot
import com.prinoren.task.inf.ISdkRealnamePresenter
import com.prinoren.ui.R
import com.prinoren.ui.SdkUiActivity
import com.prinoren.ui.SdkUiPresenter
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.AlertBindFragment
import com.prinoren.ui.presenter.IAlertBindPresenter

/**
 * After a login whose account has no e-mail bound: bind one now, or go on into the game.
 */
class AlertBindPresenter(override val sdkUiViewModel: SdkUiViewModel) : IAlertBindPresenter {

    override fun initView(alertBindFragment: AlertBindFragment) {
        alertBindFragment.findView(R.id.back)?.setOnClickListener { sdkUiViewModel.onBackPressed() }
        alertBindFragment.findView(R.id.bind_btn)?.setOnClickListener { bind() }
        alertBindFragment.findView(R.id.skip_btn)?.setOnClickListener { skip() }
    }

    override fun bind() {
        // Nothing happens when no SdkUiActivity is open.
        SdkUiActivity.sdkUiActivity?.let { sdkUiViewModel.showFragment(it, "TAG_PAGE_BINDPT") }
    }

    override fun skip() {
        // Without a stored login result, skip does nothing and the page stays open.
        val loginResult = CommonDataDepot.loginResultLiveData.value ?: return
        ISdkRealnamePresenter.realName(loginResult) {
            SdkUiPresenter.instance.onLogin(loginResult)
        }
    }
}
