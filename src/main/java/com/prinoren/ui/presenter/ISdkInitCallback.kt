/*
 * onInitFail carries a numeric code and a message that may be null.
 */
package com.prinoren.ui.presenter

/** Answer of a data presenter's own init. */
interface ISdkInitCallback {
    fun onInitSuccess()

    fun onInitFail(code: Int, msg: String?)
}
