/*
 * Shows the quick-login page and wires it through quickLoginPresenter. The presenter's countdown
 * is tied to the page view: it starts after initView and is cancelled in onDestroyView.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

class QuickLoginFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quick_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.quickLoginPresenter.initView(this)
        // The auto-login countdown runs while the page view exists.
        sdkUiViewModel.quickLoginPresenter.startCount(this)
    }

    override fun onDestroyView() {
        // Pairs with startCount in onViewCreated, so each created view starts one countdown and
        // destroying that view cancels it.
        sdkUiViewModel.quickLoginPresenter.cancelCount()
        super.onDestroyView()
    }
}
