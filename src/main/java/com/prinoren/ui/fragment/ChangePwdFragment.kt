/*
 * Inflates fragment_change_pwd and gives the page to changePwdPresenter only after the view
 * exists, so lookups through findView succeed.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

/**
 * The change-password page (TAG_PAGE_CHANGEPWD); changePwdPresenter wires its views.
 */
class ChangePwdFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_change_pwd, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.changePwdPresenter.initView(this)
    }
}
