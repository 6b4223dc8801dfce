/*
 * Drives a browser-based Google OAuth2 login. The first resume opens the googleOAuth2Url extra in
 * the browser, and a later resume passes the returned intent data, which may be null, to
 * GoogleOAuth2Patch and finishes.
 */
package com.prinoren.google

import android.content.Intent
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.prinoren.browser.SDKBrowser
import com.prinoren.core.common.util.RunnableHandler

internal class GoogleOAuth2PatchActivity : AppCompatActivity() {
    private var isPaused = false
    private var isAuthorizationStarted = false
    /**
     * Replacing the stored intent lets the next onResume read the redirect data.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        if (!isAuthorizationStarted){
            val oauthUrl = intent.getStringExtra("googleOAuth2Url")
            if (TextUtils.isEmpty(oauthUrl)){
                finish()
            }else{
                SDKBrowser.openUrl(this,oauthUrl!!)
                isAuthorizationStarted = true
            }
        }else{
            if (intent?.data == null){
                // With no redirect data, the callback waits one second and is skipped if the
                // activity has been paused again in that time.
                RunnableHandler.postDelayed({
                    if (!isPaused) {
                        GoogleOAuth2Patch.onGoogleOAuth2Callback(applicationContext,intent!!.data)
                        finish()
                    }
                },1000L)
            }else{
                GoogleOAuth2Patch.onGoogleOAuth2Callback(applicationContext,intent.data)
                finish()
            }

        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }
}
