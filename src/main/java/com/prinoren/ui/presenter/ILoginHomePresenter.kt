/*
 * Login home contract. choiceLoginWay takes the chosen PlatformDef; acceptAgreement is a mutable
 * LiveData Boolean that page and presenter share; showAgreement takes a flag and a text.
 */
package com.prinoren.ui.presenter

import androidx.lifecycle.MutableLiveData
import com.prinoren.core.common.constant.PlatformDef
import com.prinoren.ui.SdkUiViewModel
import com.prinoren.ui.fragment.LoginHomeFragment

interface ILoginHomePresenter {
    val sdkUiViewModel: SdkUiViewModel
    val acceptAgreement: MutableLiveData<Boolean>
    fun initView(loginHomeFragment: LoginHomeFragment)
    fun choiceLoginWay(platformDef: PlatformDef)
    fun showAgreement(flag: String, text: String)
}
