/*
 * Serves as an abstract Application base that sets up logging and a stored device id, and passes
 * every activity and application lifecycle event on to IGameLifecycle objects. Those objects are
 * created by reflection from the class names in the sdk_game_lifecycle string array, on first use
 * in attachBaseContext. Each event goes to a game-specific or a general callback, depending on
 * isGameActivity. In the main process, onCreate calls the subclass's onSdkCreate, and activities
 * created before SdkLaunchActivity cause a jump to it. Result, new-intent and permission events
 * arrive only through the public forwarding methods, which activities must call themselves.
 */
package com.prinoren.core.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.collection.ArrayMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.prinoren.core.common.adid.AdidServiceConnection
import com.prinoren.core.common.inf.IGameLifecycle
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.MgUtils
import com.prinoren.core.common.util.ProcessUtil
import com.prinoren.core.common.util.PropertiesUtil
import com.prinoren.core.common.util.ReflectUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.permission.PermissionChecker
import java.util.Locale
import java.util.UUID

@Suppress("CanBeParameter")
abstract class BaseSdkApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {

        /**
         * Maps each trim-memory level constant to its name and is used only to label the
         * onTrimMemory log.
         */
        var MEMORYSTATUS = ArrayMap<Int, String>()

        init {
            MEMORYSTATUS[TRIM_MEMORY_RUNNING_MODERATE] = "TRIM_MEMORY_RUNNING_MODERATE"
            MEMORYSTATUS[TRIM_MEMORY_RUNNING_LOW] = "TRIM_MEMORY_RUNNING_LOW"
            MEMORYSTATUS[TRIM_MEMORY_RUNNING_CRITICAL] = "TRIM_MEMORY_RUNNING_CRITICAL"
            MEMORYSTATUS[TRIM_MEMORY_UI_HIDDEN] = "TRIM_MEMORY_UI_HIDDEN"
            MEMORYSTATUS[TRIM_MEMORY_BACKGROUND] = "TRIM_MEMORY_BACKGROUND"
            MEMORYSTATUS[TRIM_MEMORY_MODERATE] = "TRIM_MEMORY_MODERATE"
            MEMORYSTATUS[TRIM_MEMORY_COMPLETE] = "TRIM_MEMORY_COMPLETE"
        }

        /**
         * Read from application meta-data on the first call of isGameActivity, then cached for the
         * life of the process.
         */
        private val gameActivityName by lazy {
            ResourceUtil.getApplicationMetaData("com.prinoren.action.main")
        }

        /**
         * 作为activity入口判断
         */
        @JvmStatic
        fun isGameActivity(activity: Activity): Boolean {
            // With no meta-data value, an activity counts as the game activity when it was started
            // with the main action, which is the action SdkLaunchActivity sends. Otherwise only an
            // exact class-name match counts, so a subclass of the named activity does not match.
            return if (TextUtils.isEmpty(gameActivityName)) {
                activity.intent.action == "com.prinoren.action.main"
            } else {
                activity.javaClass.name == gameActivityName
            }
        }
    }

    /**
     * Built on first access, which is in attachBaseContext, so the same instances receive every
     * later callback in the order of the resource array.
     */
    private val gameLifecycles: List<IGameLifecycle> by lazy {
        getGameLifecycleItems()
    }

    /**
     * Computed once, so a process decides its role on first use and keeps it.
     */
    private val isMainProcess: Boolean by lazy {
        checkIsMainProcess()
    }

    /**
     * Set when SdkLaunchActivity is created in this process and never reset here, so the redirect
     * in onActivityCreated stops for good after the launch page has been seen once.
     */
    private var hasRunSdkLaunchActivity = false

    private fun checkIsMainProcess(): Boolean {
        val mainProcessName = ProcessUtil.getMainProcessName(this)
        return ProcessUtil.isMainProcess(this, mainProcessName)
    }

    override fun onCreate() {
        super.onCreate()
        ContextUtil.applicationContext = this
        registerActivityLifecycleCallbacks(this)
        //控制是否显示MgLog
        val mgLogTag = PropertiesUtil.getString(this, "log.tag.mglog", "false")
        Log.e("MgLog", "MgLog Tag的值为:$mgLogTag")
        // Logging is on only when the property, lowercased, equals true. For example, "TRUE"
        // enables it, while "yes" or a missing value (default "false") leaves it off.
        val debugLogEnable =
            !TextUtils.isEmpty(mgLogTag) && mgLogTag?.lowercase(Locale.getDefault()) == "true"
        DebugUtils.getInstance().enableLog(debugLogEnable)
        //控制是否显示MgDebug
        val mgDebugTag = PropertiesUtil.getString(this, "log.tag.mgdebug", "false")
        Log.e("MgLog", "MgDebug Tag的值为:$mgDebugTag")
        // Same rule as the log flag above.
        val debugModeEnable =
            !TextUtils.isEmpty(mgDebugTag) && mgDebugTag?.lowercase(Locale.getDefault()) == "true"
        DebugUtils.getInstance().enableDebug(debugModeEnable)
        val builder = StringBuilder(" \n \t PackageName->").append(packageName)
        // A missing package entry only drops the version line; the rest of the summary is still
        // built and logged.
        try {
            val pi = packageManager.getPackageInfo(
                packageName, 0
            )
            builder.append("\n \t APK_VERSION_NAME->").append(pi.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        builder.append("\n \t SDK_VERSION_NAME->").append("3.0.26")
            .append("\n \t SHA1->")
            .append(MgUtils.getSHA1(this))
            .append("\n \t SHA256->")
            .append(MgUtils.getSHA256(this))
            .append("\n \t KeyHash->")
            .append(MgUtils.getKeyHash(this))
        MgLog.d(builder.toString())
        // SDK start-up runs only in the main process, while the lifecycle objects get
        // onApplicationCreate in every process.
        if (isMainProcess) {
            onSdkCreate()
        }
        gameLifecycles.forEach { it.onApplicationCreate(this) }
        // Runs last and starts asynchronous work only when no id is stored yet.
        genDeviceId()
    }

    /**
     * Picks a device id once per install. It uses the advertising id when tracking is not limited
     * and the id differs from the fixed value compared below. Failing that it uses the Android ID,
     * and failing that a random UUID with its dashes removed (32 hex characters). The lookup runs
     * in suspendBlock, and postBlock receives its result.
     */
    private fun genDeviceId() {
        if (TextUtils.isEmpty(SharedPreferencesUtils.getString("adDeviceId"))) {
            RunnableHandler.runWithCoroutine<String?>(preBlock = {}, suspendBlock = {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                        ContextUtil.applicationContext
                    )
                    if (!adInfo.isLimitAdTrackingEnabled &&
                        "00000000-0000-0000-0000-000000000000" != adInfo.id
                    ) {
                        return@runWithCoroutine adInfo.id
                    }
                } catch (ignore: Throwable) {
                    ignore.printStackTrace()
                }
                var androidId = MgUtils.getAndroidID(this)
                if (TextUtils.isEmpty(androidId)) {
                    androidId = UUID.randomUUID().toString()
                        .replace("-", "")
                }
                androidId
            }, postBlock = { adid: String? ->
                if (TextUtils.isEmpty(adid)) {
                    try {
                        val connect = AdidServiceConnection()
                        val intent = Intent("com.uodis.opendevice.OPENIDS_SERVICE")
                        intent.setPackage("com.huawei.hwid")
                        val result = ContextUtil.applicationContext.bindService(
                            intent,
                            connect,
                            BIND_AUTO_CREATE
                        )
                        MgLog.d("bindService result: $result")
                    } catch (ignore: Throwable) {
                        ignore.printStackTrace()
                    }
                } else {
                    // Checked again because the lookup ran asynchronously and a value may have
                    // been written meanwhile; an existing value is never overwritten.
                    if (TextUtils.isEmpty(SharedPreferencesUtils.getString("adDeviceId"))) {
                        SharedPreferencesUtils.setString(
                            "adDeviceId", Base64Coder.compressAndEncode(
                                adid!!, true
                            )
                        )
                    }
                }
            })
        }
    }

    abstract fun onSdkCreate()

    abstract fun attachBaseSdkContext(base: Context)

    /**
     * Runs before onCreate. The base context is wrapped by ResourceUtil.changeLocale first, and
     * that wrapped context is what the framework, the subclass hook and each lifecycle object
     * receive.
     */
    override fun attachBaseContext(base: Context) {
        // Assigned before the lifecycle list is first built below.
        ContextUtil.applicationContext = this
        val newBase = ResourceUtil.changeLocale(base, null)
        super.attachBaseContext(newBase)
        attachBaseSdkContext(newBase)
        gameLifecycles.forEach {
            it.onApplicationAttachBaseContext(this, newBase)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A non-null bundle means the activity is being recreated from saved state, so it is
        // logged as a restart.
        if (savedInstanceState != null) {
            MgLog.e("MEMORYRESTART->activity:" + activity.localClassName)
        }
        MgLog.e("onActivityCreated" + activity.javaClass.getName())
        ContextUtil.addActivity(activity, false)

        if (isMainProcess) {
            // The flag is set before the check, so SdkLaunchActivity never redirects to itself.
            if (activity is SdkLaunchActivity) {
                hasRunSdkLaunchActivity = true
            }
            // The triggering activity is not finished here. The launch page is started on top of
            // it with that activity's extras copied, and it opens without animation.
            if (!hasRunSdkLaunchActivity) {
                val intent = Intent(this, SdkLaunchActivity::class.java)
                // 尚未经过SdkLaunchActivity时先跳转到启动页
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                intent.putExtras(activity.intent)
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            }
        }
        // Reapplies the locale to the new activity before any lifecycle object sees it.
        ResourceUtil.changeLocale(activity, null)

        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityCreate(activity)
            } else {
                it.onActivityCreate(activity)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The navigation bar is hidden again only when a current activity has been recorded and
        // has a window; the locale is reapplied in every case.
        if (ContextUtil.isCurrentActivityInitialized()) {
            val currentActivity = ContextUtil.currentActivity
            if (currentActivity.window != null) {
                ScreenUtil.getInstance(this).hideNavigationBar(
                    currentActivity.window
                )
            }
        }
        ResourceUtil.changeLocale(this, null)
        gameLifecycles.forEach {
            it.onApplicationConfigurationChanged(
                this,
                newConfig
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {
        ContextUtil.addActivity(activity, false)
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityStart(activity)
            } else {
                it.onActivityStart(activity)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ContextUtil.addActivity(activity, true)
        ContextUtil.onActivityResume(activity)
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityResume(activity)
            } else {
                it.onActivityResume(activity)
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        ContextUtil.onActivityPaused(activity)
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityPause(activity)
            } else {
                it.onActivityPause(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityStop(activity)
            } else {
                it.onActivityStop(activity)
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        MgLog.e("onActivityDestroyed" + activity.javaClass.getName())
        ContextUtil.destroyActivity(activity)
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityDestroy(activity)
            } else {
                it.onActivityDestroy(activity)
            }
        }
    }

    /**
     * Not a framework callback: it runs only when an activity forwards its result here. The same
     * holds for onActivityNewIntent and onActivityPermissionResult below.
     */
    fun onActivityForResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityResult(activity, requestCode, resultCode, data)
            } else {
                it.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
    }

    fun onActivityNewIntent(activity: Activity, intent: Intent?) {
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityNewIntent(activity, intent)
            } else {
                it.onActivityNewIntent(activity, intent)
            }
        }
    }

    fun onActivityPermissionResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // PermissionChecker receives the result before any lifecycle object does.
        PermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults)
        gameLifecycles.forEach {
            if (isGameActivity(activity)) {
                it.onGameActivityPermissionResult(activity, requestCode, permissions, grantResults)
            } else {
                it.onActivityPermissionResult(activity, requestCode, permissions, grantResults)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        MgLog.e("--------onLowMemory--------")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels outside the seven mapped entries log their description as null.
        MgLog.e("onTrimMemory->" + level + " des->" + MEMORYSTATUS[level])
    }

    /**
     * Each trimmed class name is instantiated through ReflectUtil. Entries whose instance is not
     * an IGameLifecycle are skipped without notice, and a missing array yields an empty list.
     */
    private fun getGameLifecycleItems(): List<IGameLifecycle> {
        val list = mutableListOf<IGameLifecycle>()
        ResourceUtil.findStringArrayByName("sdk_game_lifecycle")?.forEach {
            val className = it.trim()
            val instance = ReflectUtil.getClassInstance(className)
            if (instance is IGameLifecycle) {
                list.add(instance)
            }
        }
        return list
    }

}
