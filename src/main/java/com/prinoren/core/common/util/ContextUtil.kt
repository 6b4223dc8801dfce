/*
 * Tracks activities in creation order under a lock, so a current activity can be chosen and
 * restored when the top one goes away. The getters use !! and throw until their field is set, so
 * check the isXInitialized methods first.
 */
package com.prinoren.core.common.util

import android.app.Activity
import android.content.Context
import com.prinoren.core.app.BaseSdkApplication

/**
 * Holds the application context, the activity on top (currentActivity) and the game activity.
 * Each is reachable as a property and as getX(). BaseSdkApplication feeds the activity
 * callbacks in.
 */
object ContextUtil {
    private var mApplicationContext: Context? = null
    private var mCurrentActivity: Activity? = null
    private var mGameActivity: Activity? = null
    private val activities = ArrayList<Activity>()

    @JvmStatic
    var applicationContext: Context
        /**
         * The JvmName renames keep this property's getter from clashing with the explicit
         * getApplicationContext function on the JVM.
         */
        @JvmName("applicationContextValue") get() = mApplicationContext!!
        @JvmName("applicationContextSet") set(value) {
            mApplicationContext = value
        }

    @JvmStatic
    fun getApplicationContext(): Context = applicationContext

    /** The last created, started or resumed activity that is not destroyed. */
    @JvmStatic
    val currentActivity: Activity
        @JvmName("currentActivityValue") get() = mCurrentActivity!!

    @JvmStatic
    fun getCurrentActivity(): Activity = currentActivity

    /** The game's activity (BaseSdkApplication.isGameActivity), once one was created. */
    @JvmStatic
    val gameActivity: Activity
        @JvmName("gameActivityValue") get() = mGameActivity!!

    @JvmStatic
    fun getGameActivity(): Activity = gameActivity

    @JvmStatic
    fun isCurrentActivityInitialized(): Boolean = mCurrentActivity != null

    @JvmStatic
    fun isGameActivityInitialized(): Boolean = mGameActivity != null

    @JvmStatic
    @Synchronized
    fun addActivity(activity: Activity, resumed: Boolean) {
        if (!activities.contains(activity)) {
            activities.add(activity)
        }
        if (resumed || mCurrentActivity == null || mCurrentActivity!!.isFinishing || !activities.contains(mCurrentActivity!!)) {
            mCurrentActivity = activity
        } else if (activities.last() === activity) {
            mCurrentActivity = activity
        }
        if (BaseSdkApplication.isGameActivity(activity)) {
            // Each new game activity replaces the previous one.
            mGameActivity = activity
        }
    }

    @JvmStatic
    @Synchronized
    fun onActivityResume(activity: Activity) {
        // A resume always wins, even for an activity that addActivity never saw.
        mCurrentActivity = activity
    }

    @JvmStatic
    fun onActivityPaused(activity: Activity) {
    }

    @JvmStatic
    @Synchronized
    fun destroyActivity(activity: Activity) {
        activities.remove(activity)
        if (mCurrentActivity === activity && activities.isNotEmpty()) {
            // Falls back to the most recently added activity that is still tracked.
            mCurrentActivity = activities.last()
        }
    }
}
