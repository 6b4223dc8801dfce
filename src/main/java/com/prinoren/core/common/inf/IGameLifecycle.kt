/*
 * Declares callbacks for Application and Activity lifecycle events, plus a parallel set for the
 * game Activity. Every method has an empty default body, so an implementer overrides only the
 * events it handles and the others do nothing.
 */
package com.prinoren.core.common.inf

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

interface IGameLifecycle {

    /*
    ** Application的生命周期; Activity的生命周期
    */
    fun onApplicationCreate(application: Application) {}

    /**
     * Receives both the Application and the Context being attached to it.
     */
    fun onApplicationAttachBaseContext(application: Application, context: Context) {}

    fun onApplicationConfigurationChanged(application: Application, newConfig: Configuration) {}

    fun onActivityCreate(activity: Activity) {}
    fun onActivityStart(activity: Activity) {}
    fun onActivityResume(activity: Activity) {}
    fun onActivityPause(activity: Activity) {}
    fun onActivityStop(activity: Activity) {}
    fun onActivityDestroy(activity: Activity) {}
    fun onActivityRestart(activity: Activity) {}
    fun onActivityNewIntent(activity: Activity, intent: Intent?) {}
    /**
     * Takes the request code with matching permissions and grantResults arrays, the same shape
     * Activity passes to onRequestPermissionsResult.
     */
    fun onActivityPermissionResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /*
    ** 游戏Activity的生命周期
    */
    fun onGameActivityCreate(activity: Activity) {}
    /**
     * These take the same parameters as the general Activity callbacks, so game Activity events
     * can be handled apart from other Activities.
     */
    fun onGameActivityStart(activity: Activity) {}

    fun onGameActivityResume(activity: Activity) {}

    fun onGameActivityPause(activity: Activity) {}

    fun onGameActivityStop(activity: Activity) {}

    fun onGameActivityDestroy(activity: Activity) {}

    fun onGameActivityRestart(activity: Activity) {}

    fun onGameActivityNewIntent(activity: Activity, intent: Intent?) {}

    fun onGameActivityPermissionResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}

    fun onGameActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
