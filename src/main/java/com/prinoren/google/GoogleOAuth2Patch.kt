/*
 * Runs a Google OAuth2 authorization-code login with PKCE through an in-app activity and caches
 * the resulting id token for one day. oauth2Login either returns a cached uid and token straight
 * away, or creates a verifier, builds the authorization URL and starts an activity by action. The
 * redirect is expected to arrive in onGoogleOAuth2Callback, which posts the code and verifier to
 * the token endpoint and reads the "sub" claim from the id token payload. The verifier, the stored
 * callback and the in-progress flag are shared between these calls, and doOAuth2Callback resets
 * all three after delivering a result. oauth2Logout only drops the cache.
 */
package com.prinoren.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.http.GsonUtil
import com.prinoren.core.common.util.http.OkHttpUtil
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

object GoogleOAuth2Patch {

    /**
     * Blocks overlapping logins. It is also reset by a 3-second timer, so a call made after that
     * can start a second flow while the first is still waiting for its redirect.
     */
    private val isLogging = AtomicBoolean(false)
    private var googleOAuth2Callback: ((thirdUId: String?, thirdToken: String?, isCanceled: Boolean) -> Unit)? = null
    private const val ACTION_GOOGLE_OAUTH2PATCH = "com.prinoren.action.googleOAuth2Patch"

    private const val URL_OAUTH2_AUTH = "https://accounts.google.com/o/oauth2/auth"
    private const val URL_OAUTH2_TOKEN = "https://oauth2.googleapis.com/token"

    private const val GOOGLE_OAUTH2_PATCH_EXP = "GOOGLE_OAUTH2_PATCH_EXP"
    private const val GOOGLE_OAUTH2_PATCH_THIRDUID = "GOOGLE_OAUTH2_PATCH_THIRDUID"
    private const val GOOGLE_OAUTH2_PATCH_THIRDTOKEN = "GOOGLE_OAUTH2_PATCH_THIRDTOKEN"

    /**
     * Set by oauth2Login and required by onGoogleOAuth2Callback; while it is null, an incoming
     * redirect is ignored.
     */
    internal var codeVerifier: String? = null

    /**
     * The client id is looked up by resource name at runtime. The redirect URI uses the package
     * name as a custom scheme, and the token request must send exactly the same value. Query
     * values are appended without URL encoding.
     */
    private fun buildOAuth2Url(activity: Activity, codeVerifier: String): String {
        val clientId = activity.getString(
            activity.resources.getIdentifier(
                "oauth2_client_id",
                "string",
                activity.packageName
            )
        )
        val redirectUri = "${activity.packageName}:/oauth2callback"
        val responseType = "code"
        val scope = "https://www.googleapis.com/auth/plus.login"
        val codeChallenge = generateCodeChallenge(codeVerifier)
        return "$URL_OAUTH2_AUTH" +
                "?client_id=" + clientId +
                "&redirect_uri=" + redirectUri +
                "&response_type=" + responseType +
                "&scope=" + scope +
                "&code_challenge=" + codeChallenge +
                "&code_challenge_method=S256"
    }

    // Turns Base64 output into the URL-safe, unpadded form used by PKCE
    private fun trimSpecialChars(str: String): String {
        return str.trim().replace("+", "-").replace("/", "_").replace("=", "").replace("\\n", "")
    }

    /**
     * Base64 of 32 random bytes is 44 chars with one "=" pad, plus a trailing newline under
     * DEFAULT. Trimming leaves 43 chars, the smallest verifier length PKCE allows.
     */
    private fun generateCodeVerifier(): String {
        val sr = SecureRandom()
        val code = ByteArray(32)
        sr.nextBytes(code)
        return trimSpecialChars(Base64.encodeToString(code, Base64.DEFAULT))
    }

    /**
     * The SHA-256 digest is 32 bytes and becomes a 43-char string in the same form, matching the
     * "S256" method in the URL. If hashing throws, the verifier itself is returned unchanged.
     */
    private fun generateCodeChallenge(codeVerifier: String): String {
        var codeChallenge = codeVerifier
        try {
            val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(bytes, 0, bytes.size)
            val digest = messageDigest.digest()
            codeChallenge = Base64.encodeToString(digest, Base64.DEFAULT)
            codeChallenge = trimSpecialChars(codeChallenge)
        } catch (e: Exception) {
            e.message?.let { MgLog.e(it) }
        }
        return codeChallenge
    }

    fun oauth2Login(activity: Activity, oauth2Callback: (thirdUId: String?, thirdToken: String?, isCanceled: Boolean) -> Unit) {
        if (isLogging.get()) {
            MgLog.d("已经有一个进行中的登录请求")
            return
        }
        // The callback is stored before the cache check, so the cached path below can deliver
        // through doOAuth2Callback.
        isLogging.set(true)
        googleOAuth2Callback = oauth2Callback
        RunnableHandler.postDelayed({
            isLogging.set(false)
        }, 3000)
        // The expiry is saved as login time plus 86,400,000 ms. The cached pair is used only while
        // that moment is still ahead and both values are non-empty.
        val exp = SharedPreferencesUtils.getLong(GOOGLE_OAUTH2_PATCH_EXP)
        val interval = exp - System.currentTimeMillis()
        if (interval > 0) {
            val thirdUId = SharedPreferencesUtils.getString(GOOGLE_OAUTH2_PATCH_THIRDUID)
            val thirdToken = SharedPreferencesUtils.getString(GOOGLE_OAUTH2_PATCH_THIRDTOKEN)
            if (!TextUtils.isEmpty(thirdUId) && !TextUtils.isEmpty(thirdToken)) {
                doOAuth2Callback(thirdUId, thirdToken)
                return
            }
        }
        val codeVerifier = generateCodeVerifier()
        this.codeVerifier = codeVerifier
        val googleOAuth2Url = buildOAuth2Url(activity, codeVerifier)
        MgLog.d("googleOAuth2Url:$googleOAuth2Url")
        // This is an implicit intent limited to this package; an activity here must declare the
        // action, or startActivity fails.
        val intent = Intent()
        intent.setPackage(activity.packageName)
        intent.setAction(ACTION_GOOGLE_OAUTH2PATCH)
        intent.putExtra("googleOAuth2Url", googleOAuth2Url)
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

    fun onGoogleOAuth2Callback(context: Context, uri: Uri?) {
        // With no pending flow, for example after doOAuth2Callback has already run, only the flag
        // is cleared and the caller is never called back.
        if (googleOAuth2Callback == null || codeVerifier == null) {
            isLogging.set(false)
            return
        }
        // A missing URI or code is reported as a cancel, with isCanceled set to true.
        if (uri == null || TextUtils.isEmpty(uri.getQueryParameter("code"))) {
            doOAuth2Callback(null, null, true)
            return
        }
        val code = uri.getQueryParameter("code")
        // Exchange the authorization code for tokens
        RunnableHandler.runWithCoroutine<HashMap<String, String>?>(suspendBlock = {
            try {
                val oAuth2Map =
                    LinkedHashMap<String, String>()
                oAuth2Map["code"] = code!!
                oAuth2Map["client_id"] = context.getString(
                    context.resources.getIdentifier("oauth2_client_id", "string", context.packageName)
                )
                oAuth2Map["code_verifier"] = codeVerifier!!
                oAuth2Map["redirect_uri"] = "${context.packageName}:/oauth2callback"
                oAuth2Map["grant_type"] = "authorization_code"
                // Any exception leads to null, which the result block reports as a failure (nulls
                // with isCanceled false), not as a cancel.
                return@runWithCoroutine OkHttpUtil.getInstance()
                    .postPlaintJson(URL_OAUTH2_TOKEN, oAuth2Map, object :
                            TypeToken<HashMap<String, String>>() {}.type)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return@runWithCoroutine null
        }) { tokenResponse ->
            if (null == tokenResponse) {
                doOAuth2Callback(null, null)
                return@runWithCoroutine
            }
            val idToken = tokenResponse["id_token"]
            if (idToken.isNullOrEmpty()) {
                doOAuth2Callback(null, null)
                return@runWithCoroutine
            } else {
                // The JWT payload is the second dot-separated part
                val idTokenArray = idToken.split(".")
                // The id token is header.payload.signature, and its payload is base64url-encoded
                // JSON; the signature is not checked here.
                val payloadJson = String(Base64.decode(idTokenArray[1], Base64.URL_SAFE), Charsets.UTF_8)
                val payloadMap = GsonUtil.getInstance().getGson().fromJson<Map<String, Any>>(
                    payloadJson, object :
                            TypeToken<HashMap<String, Any>>() {}.type
                )
                val thirdUId = payloadMap["sub"].toString()
                val oAuth2PatchMap = LinkedHashMap<String, Any>()
                oAuth2PatchMap[GOOGLE_OAUTH2_PATCH_THIRDUID] = thirdUId
                oAuth2PatchMap[GOOGLE_OAUTH2_PATCH_THIRDTOKEN] = idToken
                // 3600 × 24 × 1000 = 86,400,000 ms, so the cache lasts one day from now.
                oAuth2PatchMap[GOOGLE_OAUTH2_PATCH_EXP] = System.currentTimeMillis() + 3600L * 24L * 1000L
                SharedPreferencesUtils.setMap(oAuth2PatchMap)
                doOAuth2Callback(thirdUId, idToken)
                return@runWithCoroutine
            }
        }
    }

    /**
     * The caller is invoked before the state is cleared, and clearing it makes any later redirect
     * hit the early return in onGoogleOAuth2Callback.
     */
    private fun doOAuth2Callback(thirdUId: String?, thirdToken: String?, isCanceled: Boolean = false) {
        googleOAuth2Callback?.invoke(thirdUId, thirdToken, isCanceled)
        codeVerifier = null
        googleOAuth2Callback = null
        isLogging.set(false)
    }

    /**
     * Only the cache is removed; a flow already in progress and its callback are left untouched.
     */
    fun oauth2Logout() {
        SharedPreferencesUtils.remove(GOOGLE_OAUTH2_PATCH_EXP)
        SharedPreferencesUtils.remove(GOOGLE_OAUTH2_PATCH_THIRDUID)
        SharedPreferencesUtils.remove(GOOGLE_OAUTH2_PATCH_THIRDTOKEN)
    }
}
