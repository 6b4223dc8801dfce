/*
 * Gives the quick-login page the previous account's platform UID and token; both are String?, so
 * the page must handle a missing value.
 */
package com.prinoren.ui.model

import com.prinoren.core.common.inf.IThirdAuthPresenter

/**
 * The account of the last login, read from the saved login info when the page data is built.
 */
class QuickLoginPageData {
    var platformUId: String? = IThirdAuthPresenter.getLastLoginInfo(IThirdAuthPresenter.SP_KEY_LASTLOGINPLATFORMUID)
    var platformToken: String? = IThirdAuthPresenter.getLastLoginInfo(IThirdAuthPresenter.SP_KEY_LASTLOGINPLATFORMTOKEN)
}
