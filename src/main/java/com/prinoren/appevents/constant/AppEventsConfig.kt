package com.prinoren.appevents.constant

import com.prinoren.adjust.AdjustPresenter

/** Names of the analytics events the SDK sends, and their Adjust tokens (assets/sdkEvents.json). */
object AppEventsConfig {

    /** The login event of the n-th day after the first join, e.g. "login_day_2". */
    fun buildNDaysLoginEventName(days: Int): String = "login_day_$days"

    /** The Adjust token of the event, or null when sdkEvents.json and the server's map have none. */
    fun getAdjustEventToken(eventName: String): String? = AdjustPresenter.getInstance().getAdjustToken(eventName)
}
