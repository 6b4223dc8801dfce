/*
 * Pairs each web pay outcome with a numeric code and a text; the failure code is the negative of
 * the finish code.
 */
package com.prinoren.web.play

/**
 * Results of the web pay channels (WebPlayPresenter, PtPlayPresenter). PLAY_FINISH only says the
 * pay page was handed to the user; it is not a confirmed payment.
 */
enum class WebPlayStatusCode(val code: Int, val des: String) {
    FAIL_PLAY_NU_URL(-30001, "No payment address"),
    PLAY_FINISH(30001, "Payment page finished"),
}
