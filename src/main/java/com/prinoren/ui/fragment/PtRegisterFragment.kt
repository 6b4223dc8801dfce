/*
 * Inflates the pt register layout and, once the view exists, hands the page to ptRegisterPresenter
 * to wire it.
 */
package com.prinoren.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prinoren.ui.R

class PtRegisterFragment : BaseFragment() {
    /**
     * Not attached here; the fragment manager adds the view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pt_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sdkUiViewModel.ptRegisterPresenter.initView(this)
    }
}
