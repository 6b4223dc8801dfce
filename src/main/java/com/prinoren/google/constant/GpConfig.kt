package com.prinoren.google.constant

/** Google sign-in constants. */
object GpConfig {
    /** Request code of the Google sign-in intent, answered in onActivityResult. */
    const val RC_SIGN_IN = 9001
}
