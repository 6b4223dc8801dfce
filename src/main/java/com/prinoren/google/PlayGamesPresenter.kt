/*
 * Holds, as a process-wide singleton, the Google account signed in with the Play Games scope; it
 * is set after sign-in and cleared by clean. The field is volatile, so a value set on one thread
 * is seen on the others.
 */
package com.prinoren.google

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * Play Games side of the Google sign-in: holds the account signed in with the games scope (only set
 * when the games APP_ID meta-data is configured) until sign-out.
 */
class PlayGamesPresenter private constructor() {

    @Volatile
    private var account: GoogleSignInAccount? = null

    fun setGamesSignInAccount(account: GoogleSignInAccount?) {
        this.account = account
    }

    fun clean() {
        account = null
    }

    companion object {
        @JvmStatic
        val instance: PlayGamesPresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PlayGamesPresenter() }
    }
}
