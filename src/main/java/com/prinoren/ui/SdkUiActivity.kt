/*
 * Hosts the SDK's pages in one activity, which picks the page to show from the launching intent's
 * extras. The page name and an optional fragment class name are read in onCreate and again in
 * onNewIntent, then handed to SdkUiViewModel. The view model also handles back presses. A static
 * reference to the live instance is set in onCreate and cleared in onDestroy, so other code can
 * reach the activity through the companion.
 */
package com.prinoren.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.prinoren.core.app.BaseSdkApplication
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.ui.fragment.BaseFragment

class SdkUiActivity : AppCompatActivity() {



    var sdkUiViewModel: SdkUiViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the companion getter returns this instance even while
        // creation is still running.
        sdkUiActivity = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sdkui_activity)
        sdkUiViewModel = ViewModelProvider(this).get(SdkUiViewModel::class.java)
        // On recreation the fragment manager restores the fragments itself, so showing the page
        // again would add a duplicate.
        if (savedInstanceState == null) showFragment()
        findViewById<TextView>(R.id.sdk_version).text = "v3.0.26"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // showFragment reads the activity's intent property, so it must be replaced first or the
        // old extras would be used.
        setIntent(intent)
        showFragment()
    }

    private fun showFragment() {
        intent.getStringExtra("KEY_ACTIVITY_PAGE").also { pageName ->
            val fragmentName = intent.getStringExtra("KEY_ACTIVITY_FRAGMENT")
            var fragment: BaseFragment? = null
            // The fragment is built through its no-argument constructor; if that or the cast
            // fails, the fragment stays null and the view model overload without a fragment is
            // used.
            if (!TextUtils.isEmpty(fragmentName)) {
                val fragmentClass = Class.forName(fragmentName)
                fragment = try {
                    fragmentClass.getDeclaredConstructor().newInstance() as BaseFragment
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // Nothing is shown when the page name is missing or empty.
            if (!TextUtils.isEmpty(pageName)) {
                if (fragment != null) {
                    sdkUiViewModel?.showFragment(this, pageName!!, fragment, intent.extras, false)
                } else {
                    sdkUiViewModel?.showFragment(this, pageName!!, intent.extras, false)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ScreenUtil.getInstance(this).requestFullScreen(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        getCurFragment()?.onActivityResult(requestCode, resultCode, data)
        (application as BaseSdkApplication).onActivityForResult(this, requestCode, resultCode, data)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(ResourceUtil.changeLocale(base, null))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * super is not called, so the view model alone decides what back does.
     */
    override fun onBackPressed() {
        sdkUiViewModel?.onBackPressed()
    }

    /**
     * Returns null when the container holds no fragment.
     */
    fun getCurFragment() = supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment?

    override fun onTouchEvent(event: MotionEvent): Boolean {
        currentFocus?.also {
            it.clearFocus()
            // A touch while a view has focus clears that focus and consumes the event, returning
            // whether the keyboard was hidden.
            return (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        sdkUiViewModel?.also { sdkUiViewModel = null }
        // A newer instance may already have replaced the reference, so it is cleared only if it
        // still points here.
        if (sdkUiActivity === this) sdkUiActivity = null
        super.onDestroy()
    }

    companion object {
        @JvmField
        var sdkUiActivity: SdkUiActivity? = null

        fun getSdkUiActivity(): SdkUiActivity? = sdkUiActivity
    }
}
