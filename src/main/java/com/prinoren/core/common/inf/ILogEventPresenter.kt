/*
 * The two calls every analytics sink implements; the optional parameters default to null for
 * Kotlin callers, while Java callers must pass every argument.
 */
package com.prinoren.core.common.inf

import android.content.Context

/** An analytics sink (Adjust, Facebook, Firebase, and the fan-out AppEventsPresenter). */
interface ILogEventPresenter {
    fun logEvent(context: Context, eventName: String, eventToken: String? = null, extendParams: Map<String, String>? = null)

    fun logPurchase(context: Context, eventName: String, orderId: String, valToSum: Double, currency: String, extendParams: Map<String, String>? = null)
}
