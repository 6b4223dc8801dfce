/*
 * Inflates the customer-service layout and hands the page to csCenterPresenter once the view
 * exists. It keeps that presenter object so the fragment's onDestroy reaches the same one.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R
import com.prinoren.ui.presenter.ICsCenterPresenter

/**
 * The customer-service page (TAG_PAGE_CSCENTER); csCenterPresenter wires its views and is told
 * when the page goes away.
 */
class CsCenterFragment : BaseFragment() {
    /**
     * Kept from onViewCreated, since the activity's view models may already be cleared by the
     * time onDestroy runs.
     */
    private var csCenterPresenter: ICsCenterPresenter? = null

    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_cs_center, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        csCenterPresenter = sdkUiViewModel.csCenterPresenter
        csCenterPresenter?.initView(this)
    }

    override fun onDestroy() {
        // Does nothing when onViewCreated never ran; runs before the fragment's own teardown.
        csCenterPresenter?.onDestroy()
        super.onDestroy()
    }
}
