/*
 * Inflates fragment_bind_pt and gives the page to bindPtPresenter only after the view exists, so
 * lookups through findView succeed.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

/**
 * The bind-account page (TAG_PAGE_BINDPT); bindPtPresenter wires its views.
 */
class BindPtFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_bind_pt, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.bindPtPresenter.initView(this)
    }
}
