/*
 * Negative sign-in failure codes starting at -11001, each paired with a short message.
 */
package com.prinoren.core.common.constant

/** Client-side codes of a third-party sign-in. */
enum class AccountStatusCode(val code: Int, val des: String) {
    AUTHFAIL(-11001, "authorization failed"),
    GOOGLE_OAUTH2_PATCH_CANCELED(-11002, "google sign-in cancelled"),
    GOOGLE_OAUTH2_PATCH_FAILED(-11003, "google sign-in failed"),
}
