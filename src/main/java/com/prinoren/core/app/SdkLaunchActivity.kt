/*
 * Shows a full-screen launch image, then hands control to the game activity by sending the main
 * action within the app's own package, carrying its extras along. BaseSdkApplication redirects to
 * this activity until it has been created once. isGameActivity recognizes the target by that same
 * action when no class name is configured. The jump waits 360 ms only when no notch result has
 * been stored yet.
 */
package com.prinoren.core.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.common.util.SharedPreferencesUtils

class SdkLaunchActivity : AppCompatActivity() {

    private var bgImageView: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenUtil.getInstance(this).requestFullScreen(this)
        super.onCreate(savedInstanceState)
        bgImageView = ImageView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundResource(ResourceUtil.findDrawableIdByName("launch_screen"))
        }
        // Index 0 places the image beneath the decor view's existing children, so it sits behind
        // the window content.
        val decorView = window.decorView
        (decorView as ViewGroup).addView(bgImageView, 0)
    }

    override fun onResume() {
        super.onResume()
        // When this page is not the task root, it closes without jumping, leaving the screens
        // below it in place.
        if (!isTaskRoot) {
            finish()
            return
        }
        toGameActivity()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ScreenUtil.getInstance(this).hideNavigationBar(
                this.window
            )
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ResourceUtil.changeLocale(newBase, null))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ScreenUtil.getInstance(this).hideNavigationBar(window)
        ResourceUtil.changeLocale(this, null)
    }

    private fun toGameActivity() {
        // notchNotStored is true when no "hasNotchInScreen" value is stored yet. In that case the jump
        // is delayed by 360 ms; otherwise it runs at once.
        val notchNotStored = SharedPreferencesUtils.getBoolean("hasNotchInScreen", null) == null
        val runnable = Runnable {
            val intent = Intent()
            intent.`package` = this@SdkLaunchActivity.packageName
            intent.action = "com.prinoren.action.main"
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            )
            // The extras received here, which BaseSdkApplication copied from the first activity,
            // are passed on to the game activity.
            intent.putExtras(this@SdkLaunchActivity.intent)
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
        if (notchNotStored) {
            RunnableHandler.postDelayed(runnable, 360L)
        } else {
            runnable.run()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Clears the image and drops the reference once the activity is destroyed.
        if (bgImageView != null) {
            bgImageView!!.setImageDrawable(null)
            bgImageView = null
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back opens the home screen; super is not called, so this activity is not finished by the
        // back press.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }
}
