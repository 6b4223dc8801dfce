/*
 * Inflates fragment_select_home and gives the page to selectHomePresenter only after the view
 * exists, so lookups through findView succeed.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

/**
 * The pay-channel select page (TAG_PAGE_SELECT); selectHomePresenter wires its views.
 */
class SelectHomeFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_select_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.selectHomePresenter.initView(this)
    }
}
