/*
 * Each entry pairs a numeric code with its message text; the client-side codes are negative and
 * numbered from -10001, and only SUCCESS is 0.
 */
package com.prinoren.core.common.constant

/**
 * Result codes shared by all calls. SUCCESS is also the server's success code; the others are
 * produced on the client (no answer, user cancel, timeout, bad signature).
 */
enum class CommonStatusCode(val code: Int, val des: String) {
    SUCCESS(0, "success"),
    CANCEL(-10001, "cancel"),
    TIMEOUT(-10002, "timeout"),
    FAIL_NORESPONE(-10003, "Network error, please try again later"),
    FAIL_SIGNATURE_ERROR(-10004, "signature error"),
}
