/*
 * Inflates fragment_vip_center and gives the page to vipCenterPresenter only after the view
 * exists, so lookups through findView succeed.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

/**
 * The VIP center page (TAG_PAGE_VIPCENTER); vipCenterPresenter wires its views.
 */
class VipCenterFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_vip_center, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.vipCenterPresenter.initView(this)
    }
}
