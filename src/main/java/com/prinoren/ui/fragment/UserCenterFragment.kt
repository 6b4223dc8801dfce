/*
 * Inflates fragment_user_center and gives the page to userCenterPresenter only after the view
 * exists, so lookups through findView succeed.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

/**
 * The user center page (TAG_PAGE_USERCENTER); userCenterPresenter wires its views.
 */
class UserCenterFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_user_center, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.userCenterPresenter.initView(this)
    }
}
