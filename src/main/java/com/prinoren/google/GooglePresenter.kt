/*
 * Signs the user in with Google and reports each outcome as a ThirdAuthResult through
 * makeThirdAuthResult. Where Google services are present, loginInternal reuses an unexpired cached
 * account, then tries a silent sign-in, and then launches the interactive intent whose reply comes
 * back through onActivityResult. Without those services it falls back to GoogleOAuth2Patch's
 * browser flow. Every path ends in handleSignIn or a direct result. The account and client are
 * shared across calls and are reset together by clean(), which undoAuth calls.
 */
package com.prinoren.google

import android.content.Intent
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.prinoren.core.common.constant.AccountStatusCode
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.inf.IThirdAuthPresenter
import com.prinoren.core.common.inf.ThirdAuthResult
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.MgUtils
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.google.constant.GpConfig
import com.safedk.android.utils.Logger
import android.app.Activity
import kotlin.LazyThreadSafetyMode

class GooglePresenter private constructor(
    override var needOpenIdsTurbo: Boolean = false, override var isCancelled: Boolean = false,
    override var authResult: ThirdAuthResult? = null
) : IThirdAuthPresenter, IGameLifecycle {

    /**
     * Last account seen by handleSignIn, or null after a failure or clean().
     */
    @Volatile
    private var googleSignInAccount: GoogleSignInAccount? = null

    @Volatile
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Games APP_ID meta-data; when it is empty, the games scope and the games account are not
     * used.
     */
    private val gamesAppId by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ResourceUtil.getApplicationMetaData("com.google.android.gms.games.APP_ID")
    }
    private val webClientId: String? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ResourceUtil.findStringByName("default_web_client_id")
    }

    /**
     * Returns null unless a games app id is configured, so PlayGamesPresenter only gets an account
     * when games sign-in was requested.
     */
    private fun getGamesSignInAccount(): GoogleSignInAccount? {
        return if (TextUtils.isEmpty(gamesAppId)) null else googleSignInAccount
    }

    private fun getGoogleSignInClient(activity: Activity): GoogleSignInClient? {
        // The client is built once, using the activity of the first call, and is cached until
        // clean() clears it.
        if (googleSignInClient == null) {
            // Uses the games sign-in defaults only when the games APP_ID meta-data is set.
            val gamesSignInOption: GoogleSignInOptions =
                if (TextUtils.isEmpty(gamesAppId)) GoogleSignInOptions.DEFAULT_SIGN_IN else GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
            val gso = GoogleSignInOptions.Builder(gamesSignInOption)
                .requestEmail()
                .requestId()
                .requestIdToken(webClientId!!)
                .build()
            googleSignInClient = GoogleSignIn.getClient(activity, gso)
        }
        return googleSignInClient
    }

    override fun onGameActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Only GpConfig.RC_SIGN_IN is handled; other request codes are ignored.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        when (requestCode) {
            GpConfig.RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {

                    // getResult throws ApiException when the sign-in failed, so the catch block
                    // reports the failure with that exception.
                    handleSignIn(activity, task.getResult(ApiException::class.java), null)

                } catch (e: ApiException) {
                    e.printStackTrace()
                    MgLog.e("signInResult:failed code=${e.statusCode} reason:${CommonStatusCodes.getStatusCodeString(e.statusCode)}")
                    handleSignIn(activity, null, e)
                }
            }
        }
    }

    private fun handleSignIn(
        activity: Activity,
        account: GoogleSignInAccount?,
        apiException: ApiException?
    ) {
        // Stores the outcome first, even when it is null, so later getGamesSignInAccount calls
        // match this result.
        this.googleSignInAccount = account
        PlayGamesPresenter.instance.setGamesSignInAccount(getGamesSignInAccount())
        // An account counts as a success only when both its id and its idToken are non-empty.
        if (account != null && !TextUtils.isEmpty(account.id) && !TextUtils.isEmpty(account.idToken)) {
            MgLog.d("Gp登录成功,UserId:${account.id}")
            makeThirdAuthResult(ThirdAuthResult(account.id!!, account.idToken!!))
        } else {
            MgLog.d("Gp登录失败")
            // A failed login signs out and resets state before the failure is reported.
            undoAuth(activity, null) {}
            var des = AccountStatusCode.AUTHFAIL.des
            if (apiException != null && !TextUtils.isEmpty(apiException.message)) {
                des = apiException.message ?: ""
                // If the message holds "<code>:", for example "12501:" for status 12501, the
                // readable name of that code is appended.
                if (des.contains("${apiException.statusCode}:")) {
                    des += CommonStatusCodes.getStatusCodeString(apiException.statusCode)
                }
            }
            // Uses the exception's status code, or AUTHFAIL's code when there is no exception.
            val failCode = apiException?.statusCode ?: AccountStatusCode.AUTHFAIL.code
            makeThirdAuthResult(ThirdAuthResult(null, null, null, failCode, des))
        }
    }

    private fun clean() {
        PlayGamesPresenter.instance.clean()
        googleSignInClient = null
        googleSignInAccount = null
    }

    /**
     * loginInternal only starts the sign-in, and the returned value comes from the interface's own
     * reqAuth.
     */
    override suspend fun reqAuth(activity: Activity?, fragment: Fragment?): ThirdAuthResult {
        loginInternal(activity!!)
        return super.reqAuth(activity, fragment)
    }

    private fun loginInternal(activity: Activity) {
        if (MgUtils.isSupportGoogleServices(activity)) {
            val account = GoogleSignIn.getLastSignedInAccount(activity)
            if (account != null) {
                // An expired cached account is signed out, and the login is retried from the
                // undoAuth callback.
                if (!account.isExpired) {
                    return handleSignIn(activity, account, null)
                } else {
                    return undoAuth(activity, null) {
                        loginInternal(activity)
                    }
                }
            }
            //检查是否存在缓存，无缓存时 执行直接链接
            getGoogleSignInClient(activity)!!.silentSignIn().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Silent sign-in succeeded with stored credentials, so no UI is shown.
                    handleSignIn(activity, task.result, null)
                } else {
                    //触发授权
                    val signInIntent = getGoogleSignInClient(activity)!!.signInIntent
                    // The result arrives in onActivityResult under RC_SIGN_IN.
                    safedkStartActivityForResult(activity, signInIntent, GpConfig.RC_SIGN_IN)
                }
            }
        } else {
            //Gp服务不存在
            GoogleOAuth2Patch.oauth2Login(activity) { thirdUId, thirdToken, isCanceled ->
                if (isCanceled) {
                    // A cancel takes priority; otherwise success needs both the uid and the token,
                    // and anything else is reported as a patch failure.
                    makeThirdAuthResult(ThirdAuthResult(null, null, null, AccountStatusCode.GOOGLE_OAUTH2_PATCH_CANCELED.code, AccountStatusCode.GOOGLE_OAUTH2_PATCH_CANCELED.des))
                } else if (!TextUtils.isEmpty(thirdUId) && !TextUtils.isEmpty(thirdToken)) {
                    makeThirdAuthResult(ThirdAuthResult(thirdUId, thirdToken))
                }else{
                    makeThirdAuthResult(ThirdAuthResult(null, null, null, AccountStatusCode.GOOGLE_OAUTH2_PATCH_FAILED.code, AccountStatusCode.GOOGLE_OAUTH2_PATCH_FAILED.des))
                }
            }
        }
    }

    /**
     * Logs out of both the browser-based flow and the Google client, then runs the callback, then
     * clean() clears the cached client and account.
     */
    override fun undoAuth(activity: Activity, fragment: Fragment?, callback: (() -> Unit)?) {
        MgLog.d("执行GP登出")
        GoogleOAuth2Patch.oauth2Logout()
        // Revoking drops the app's granted access, while signOut only clears the local sign-in.
        getGoogleSignInClient(activity)?.revokeAccess()?.addOnCompleteListener(activity) { }
        getGoogleSignInClient(activity)?.signOut()

        if (callback != null) {
            MgLog.d("执行GP登出2")
            callback.invoke()
        }
        clean()
    }

    companion object {
        /**
         * The constructor is private, so all callers share this lazily created instance.
         */
        @JvmStatic
        val instance: GooglePresenter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GooglePresenter()
        }

        // Wrapper that logs the call and skips it when there is no intent.
        @JvmStatic
        fun safedkStartActivityForResult(
            activity: Activity,
            intent: Intent?,
            requestCode: Int
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
