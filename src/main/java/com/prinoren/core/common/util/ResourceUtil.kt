/*
 * Looks up Android resources, manifest meta-data, asset text and package details by name, mostly
 * through the application context from ContextUtil. The name-based resource getters funnel into
 * getResourcesIdByName, which resolves a type and name to an id in the app's own package; the
 * typed getters then read that id, and many of them turn a failed read into a default value
 * instead of an exception. The manifest meta-data readers share one lazily created PackageManager.
 * changeLocale keeps the chosen locale tag in shared object state, so later calls without a tag
 * reuse the last one. decodeBitmap reads an image file with optional downsampling.
 */
package com.prinoren.core.common.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("DiscouragedApi")
object ResourceUtil {
    /**
     * Created on first use by the packageManager getter; read it only through that getter.
     */
    private var mPackageManager: PackageManager? = null
    /**
     * Last locale tag applied by changeLocale. A call with an empty tag falls back to this value,
     * and when both are empty it falls back to the default_locale string resource.
     */
    private var mDefaultLocale: String? = null
    private const val TAG = "MgLog"

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the app package.
     * The 0 is returned as is, and getters that pass it on get a Resources.NotFoundException,
     * which several of them catch to return a default.
     */
    fun getResourcesIdByName(defType: String?, resourcesName: String?): Int {
        val id = appResources.getIdentifier(resourcesName, defType, ContextUtil.applicationContext.packageName)
        if (id == 0) {
            MgLog.e("资源文件读取不到 resourcesName:$resourcesName")
        }
        return id
    }

    @JvmStatic
    fun findLayoutIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("layout", resourcesName)
    }

    fun findXMLIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("xml", resourcesName)
    }

    /**
     * Inflates with no parent, so the layout's root is not attached and its root layout parameters
     * are not resolved against a container.
     */
    fun findLayoutByName(activity: Activity, resourcesName: String?): View {
        return activity.layoutInflater.inflate(findLayoutIdByName(resourcesName), null)
    }

    /**
     * Double-checked lazy initialization under the class lock, so concurrent first calls fetch the
     * manager once and later calls skip the lock.
     */
    private val packageManager: PackageManager?
        get() {
            if (mPackageManager == null) {
                synchronized(ResourceUtil::class.java) {
                    if (mPackageManager == null) {
                        mPackageManager = ContextUtil.applicationContext.packageManager
                    }
                }
            }
            return mPackageManager
        }

    /**
     * No catch here: an unknown name reaches the caller as Resources.NotFoundException.
     */
    @JvmStatic
    fun findColorStateListByName(resourcesName: String?): ColorStateList {
        return appResources.getColorStateList(getResourcesIdByName("color", resourcesName))
    }

    /**
     * An unknown name makes getColor throw, and the catch returns -1 in place of a color.
     */
    @JvmStatic
    fun findColorByName(resourcesName: String?): Int {
        return try {
            appResources.getColor(getResourcesIdByName("color", resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Returns null rather than throwing when the array name is unknown.
     */
    @JvmStatic
    fun findStringArrayByName(resourcesName: String?): Array<String>? {
        return try {
            appResources.getStringArray(getResourcesIdByName("array", resourcesName))
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    fun findArrayIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("array", resourcesName)
    }

    fun findStyleableByName(resourcesName: String?): Int {
        return getResourcesIdByName("styleable", resourcesName)
    }

    @JvmStatic
    fun findStringIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("string", resourcesName)
    }

    @JvmStatic
    fun findStringByName(resourcesName: String): String {
        return findStringByName(ContextUtil.applicationContext, resourcesName)
    }

    @JvmStatic
    fun findIntegerByName(resourcesName: String): Int {
        return findIntegerByName(ContextUtil.applicationContext, resourcesName)
    }

    /**
     * Any exception while reading, including an unknown name, yields defaultValue.
     */
    @JvmStatic
    fun findBoolByName(resourcesName: String, defaultValue: Boolean): Boolean {
        return try {
            appResources.getBoolean(getResourcesIdByName("bool", resourcesName))
        } catch (e: Exception) {
            Log.d(TAG, "读取不到资源：$resourcesName")
            defaultValue
        }
    }

    /**
     * Resources of the application context, fetched on every access rather than cached.
     */
    @JvmStatic
    val appResources: Resources
        get() = getAppResources(ContextUtil.applicationContext)

    /**
     * Resolves the id against the app package but reads it from the given context's Resources, so
     * a context with a changed locale (see changeLocale) returns the translated text. Any failure
     * returns an empty string.
     */
    @JvmStatic
    fun findStringByName(context: Context, resourcesName: String): String {
        return try {
            getAppResources(context).getString(getResourcesIdByName("string", resourcesName))
        } catch (e: Exception) {
            Log.e(TAG, "resourcesName:$resourcesName")
            ""
        }
    }

    private fun getAppResources(context: Context): Resources {
        return context.resources
    }

    /**
     * Same pattern as the context-based string lookup, with 0 returned when the integer cannot be
     * read.
     */
    fun findIntegerByName(context: Context, resourcesName: String): Int {
        return try {
            getAppResources(context).getInteger(getResourcesIdByName("integer", resourcesName))
        } catch (e: Exception) {
            Log.e(TAG, "resourcesName:$resourcesName")
            0
        }
    }

    @JvmStatic
    fun findViewByName(activity: Activity, resourcesName: String?): View {
        return activity.findViewById(getResourcesIdByName("id", resourcesName))
    }

    @JvmStatic
    fun findViewIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("id", resourcesName)
    }

    /**
     * getResourcesIdByName reports an unknown name by returning 0, so a missing drawable comes
     * back as 0.
     */
    @JvmStatic
    fun findDrawableIdByName(resourcesName: String?): Int {
        try {
            return getResourcesIdByName("drawable", resourcesName)
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
    }

    @Suppress("DEPRECATION")
    fun findDrawableById(resourcesId: Int): Drawable? {
        try {
            return appResources.getDrawable(resourcesId)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * A missing name resolves to id 0, getDrawable then throws, and the result is null.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun findDrawableByName(resourcesName: String?): Drawable? {
        try {
            return appResources.getDrawable(findDrawableIdByName(resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun findMipmapById(id: Int): Drawable? {
        try {
            return appResources.getDrawable(id)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Resolves the name under the mipmap type, then returns null when getDrawable fails.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun findMipmapByName(resourcesName: String?): Drawable? {
        try {
            return appResources.getDrawable(findMipmapIdByName(resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            return null
        }
    }

    fun findMipmapIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("mipmap", resourcesName)
    }

    fun findAnimIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("anim", resourcesName)
    }

    @JvmStatic
    fun findStyleIdByName(resourcesName: String?): Int {
        return getResourcesIdByName("style", resourcesName)
    }

    /**
     * Returns the dimension scaled to pixels for the current display metrics; an unknown name
     * throws Resources.NotFoundException to the caller.
     */
    fun findDimenByName(resourcesName: String?): Float {
        return appResources.getDimension(getResourcesIdByName("dimen", resourcesName))
    }

    /**
     * Builds the asset path from the name and an optional extension. For example ("config",
     * "json") opens config.json, while a null or empty format opens the name alone.
     */
    fun getStringFromAssets(fileName: String, format: String?): String {
        var string = ""
        try {
            var name = StringBuilder(fileName)
            if (!TextUtils.isEmpty(format)) {
                name.append(".").append(format)
            }
            val am = ContextUtil.applicationContext.assets
            val `is` = am.open(name.toString())
            // Sizes the buffer from available() and fills it with a single read; Kotlin's
            // String(ByteArray) then decodes it as UTF-8.
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            // Trims every leading and trailing character at or below the space character, such as
            // newlines and tabs.
            string = String(buffer).trim { it <= ' ' }
        } catch (ignored: Exception) {
        }
        // Any failure, such as a missing asset, leaves the empty string in place.
        return string
    }

    /**
     * Collects the string values of the named application meta-data keys into a JSON object.
     * org.json's put drops a key whose value is null, so keys that are absent or not strings do
     * not appear. Returns null when the package lookup fails.
     */
    fun getApplicationMetaData(metadata: Array<String>): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            val appInfo = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
            if (appInfo != null) {
                jsonObject = JSONObject()
                for (s in metadata) {
                    jsonObject.put(s, appInfo.metaData?.getString(s))
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Reads any meta-data type as text: a string stays as it is and other values use toString, so
     * an integer 5 gives "5". A leading x_ or X_ is removed, so "x_1024" becomes "1024". A missing
     * key or failed lookup gives an empty string.
     */
    @JvmStatic
    fun getApplicationMetaData(metadata: String): String {
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return if (appInfo != null && appInfo.metaData?.containsKey(metadata) == true) {
            val value = appInfo.metaData[metadata]
            var result = if (value is String) {
                value
            } else {
                value.toString()
            }
            if (!TextUtils.isEmpty(result)) {
                if (result.startsWith("x_") || result.startsWith("X_")) {
                    result = result.substring(2)
                }
            }
            result
        } else {
            ""
        }
    }

    /**
     * A value stored as Long is returned directly. Any other value counts only if its text starts
     * with x_ or X_, and the rest is then parsed, so "x_123456789012" gives 123456789012. Text
     * without that prefix, a missing key or a failed lookup gives 0.
     */
    fun getApplicationLongMetaData(metadata: String?): Long {
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (appInfo != null && appInfo.metaData?.containsKey(metadata) == true) {
            val value = appInfo.metaData[metadata]
            if (value is Long) {
                return value
            } else {
                var result = value.toString()
                if (!TextUtils.isEmpty(result)) {
                    if (result.startsWith("x_") || result.startsWith("X_")) {
                        result = result.substring(2)
                    } else {
                        return 0
                    }
                    return result.toLong()
                }
            }
        }
        return 0
    }

    /**
     * Bundle.getInt gives 0 for a missing key or a value that is not an int, and 0 is also
     * returned when the package lookup fails.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getApplicationIntMetaData(metadata: String?): Int {
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return if (appInfo != null) {
            appInfo.metaData?.getInt(metadata) ?: 0
        } else 0
    }

    /**
     * Bundle.getBoolean gives false for a missing key or a value that is not a boolean.
     */
    fun getApplicationMetaBooleanData(metadata: String?): Boolean {
        var appInfo: ApplicationInfo? = null
        try {
            appInfo = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return if (appInfo != null) {
            appInfo.metaData?.getBoolean(metadata) ?: false
        } else true
    }

    /**
     * Reads one string meta-data entry declared on the given activity in the manifest. The result
     * is null when the entry is absent, is not a string or the lookup fails.
     */
    fun getActivityMetaData(activity: Activity, metadata: String?): String? {
        var appInfo: ActivityInfo? = null
        try {
            appInfo = packageManager!!.getActivityInfo(
                activity.componentName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        var string: String? = null
        if (appInfo != null) {
            val data = appInfo.metaData
            if (data != null) {
                string = data.getString(metadata)
            }
        }
        return string
    }

    /**
     * Looks up the activity named by clazz in the package of the given context rather than the
     * caller's own component, so one activity can read another's meta-data.
     */
    fun getActivityMetaData(activity: Activity?, metadata: String?, clazz: Class<*>?): String? {
        var appInfo: ActivityInfo? = null
        try {
            appInfo = packageManager!!.getActivityInfo(
                ComponentName(activity!!, clazz!!), PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        var string: String? = null
        if (appInfo != null) {
            val data = appInfo.metaData
            if (data != null) {
                string = data.getString(metadata)
            }
        }
        return string
    }

    /**
     * Activity counterpart of the JSON variant of getApplicationMetaData, with the same handling
     * of absent keys.
     */
    fun getActivityMetaData(activity: Activity, metadata: Array<String>): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            val appInfo = packageManager!!.getActivityInfo(
                activity.componentName, PackageManager.GET_META_DATA
            )
            if (appInfo != null) {
                jsonObject = JSONObject()
                for (s in metadata) {
                    jsonObject.put(s, appInfo.metaData?.getString(s))
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Builds the component from the application context and serviceClass, so the service must be
     * declared in this app's manifest for the lookup to succeed; otherwise the result is null.
     */
    fun getServiceMetaData(metadata: String?, serviceClass: Class<*>?): String? {
        var appInfo: ServiceInfo? = null
        val cn = ComponentName(ContextUtil.applicationContext, serviceClass!!)
        try {
            appInfo = packageManager!!.getServiceInfo(cn, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        var string: String? = null
        if (appInfo != null) {
            val data = appInfo.metaData
            if (data != null) {
                string = data.getString(metadata)
            }
        }
        return string
    }

    /**
     * Same as getServiceMetaData, but reads a broadcast receiver's entry.
     */
    fun getReceiverMetaData(metadata: String?, receiverClass: Class<*>?): String? {
        var appInfo: ActivityInfo? = null
        val cn = ComponentName(ContextUtil.applicationContext, receiverClass!!)
        try {
            appInfo = packageManager!!.getReceiverInfo(cn, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        var string: String? = null
        if (appInfo != null) {
            val data = appInfo.metaData
            if (data != null) {
                string = data.getString(metadata)
            }
        }
        return string
    }

    /**
     * Returns the label as the package manager loads it, which handles either a label resource or
     * plain text; any failure gives an empty string.
     */
    fun getLocalAppName(): String {
        val pm = packageManager
        val flags = PackageManager.GET_META_DATA
        return try {
            val info = pm!!.getApplicationInfo(ContextUtil.applicationContext.packageName, flags)
            info.loadLabel(pm).toString()
        } catch (e: Exception) {
            e.localizedMessage?.let { MgLog.d(it) }
            ""
        }
    }

    /**
     * Resolves labelRes through the app Resources. A label given as plain text has labelRes 0, so
     * getString throws, label stays null and the app_name string resource is used instead.
     */
    fun getAppName(): String? {
        val pm = packageManager
        var label: String? = null
        try {
            val applicationInfo =
                pm!!.getPackageInfo(ContextUtil.applicationContext.packageName, 0).applicationInfo
            val resId = applicationInfo?.labelRes
            if (resId != null) {
                label = appResources.getString(resId)
            }
        } catch (e: Exception) {
            e.localizedMessage?.let { MgLog.d(it) }
        }
        return if (TextUtils.isEmpty(label)) {
            findStringByName("app_name")
        } else label
    }

    /**
     * Tries the manifest icon first, then a mipmap named ic_launcher_round, then a drawable named
     * ic_launcher; 0 means none of them was found.
     */
    @JvmStatic
    val appIcon: Int
        get() {
            val pm = packageManager
            var resId = 0
            try {
                val info = pm!!.getPackageInfo(ContextUtil.applicationContext.packageName, 0)
                val applicationInfo = info.applicationInfo
                if (applicationInfo != null) {
                    resId = applicationInfo.icon
                }
            } catch (e: Exception) {
                e.localizedMessage?.let { MgLog.d(it) }
            }
            if (resId <= 0) {
                resId = findMipmapIdByName("ic_launcher_round")
            }
            if (resId <= 0) {
                resId = findDrawableIdByName("ic_launcher")
            }
            return resId
        }

    /**
     * Returns a context whose resources use the chosen locale. It also changes the process default
     * locale and the configuration of ctx's own resources.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun changeLocale(ctx: Context, defaultLocale: String?): Context {
        var context = ctx
        // Stores defaultLocale when nothing is stored yet, or when it is a non-empty tag different
        // from the stored one; an empty tag keeps the previous choice.
        if (mDefaultLocale == null || !TextUtils.isEmpty(defaultLocale) && defaultLocale != mDefaultLocale) {
            mDefaultLocale = defaultLocale
        }
        if (TextUtils.isEmpty(mDefaultLocale)) {
            mDefaultLocale = findStringByName("default_locale")
            if (TextUtils.isEmpty(mDefaultLocale)) {
                return context
            }
        }
        if (!TextUtils.isEmpty(mDefaultLocale)) {
            // Splits on an underscore when one is present and on a hyphen otherwise, so "zh_CN"
            // and "zh-CN" both give language zh and country CN. A tag with only a language takes
            // the country of the current default locale.
            val l = mDefaultLocale!!.split(if (!mDefaultLocale!!.contains("_")) "-" else "_")
                .toTypedArray()
            val configuration = context.resources.configuration
            val sysLocale = configuration.locales[0]
            // Compares the whole stored tag with the system language only. So "en" on an English
            // system returns ctx without wrapping, while "en_US" never equals a bare language and
            // is always applied.
            if (sysLocale.language == mDefaultLocale) {
                return context
            }
            val locale =
                Locale(l[0], if (l.size == 2) l[1] else Locale.getDefault().country)
            Locale.setDefault(locale)
            val displayMetrics = context.resources.displayMetrics
            configuration.setLocale(locale)
            // Writes the new configuration into ctx's own resources before a configuration context
            // is derived from it.
            context.resources.updateConfiguration(configuration, displayMetrics)
            context = context.createConfigurationContext(configuration)
        }
        val localeTheme = context.theme
        // Wraps the localized context and keeps the theme it had at this point
        return object : ContextWrapper(context) {
            override fun getTheme(): Resources.Theme {
                return localeTheme
            }
        }
    }

    /**
     * Returns the default_locale string resource. When it is empty, builds a tag from the system
     * default, such as "en-US", or just "en" when the default has no country.
     */
    @JvmStatic
    fun getAppLocale(context: Context): String {
        val r = context.resources
        val id = r.getIdentifier("default_locale", "string", context.packageName)
        var locale = r.getString(id)
        if (TextUtils.isEmpty(locale)) {
            val sysLocale = Locale.getDefault()
            locale = if (TextUtils.isEmpty(sysLocale.country)) {
                sysLocale.language
            } else {
                sysLocale.language + "-" + sysLocale.country
            }
        }
        return locale
    }

    /**
     * 解码图片
     */
    @JvmStatic
    fun decodeBitmap(path: String, maxSize: Int?): Bitmap? {
        // With maxSize null, the file is decoded once at full size. Otherwise a first pass reads
        // only the bounds and the sample size is the longer side divided by maxSize, rounded. The
        // file is then opened again for the real decode, because the first pass has consumed the
        // stream.
        var outBmp: Bitmap? = null
        var fis: FileInputStream
        try {
            fis = FileInputStream(path)
        } catch (e1: Exception) {
            MgLog.e("读取图片失败：$path")
            return null
        }
        try {
            var options: BitmapFactory.Options? = null
            if (maxSize != null) {
                options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(fis, null, options)
                val width = options.outWidth
                val height = options.outHeight
                // For 4000x3000 with maxSize 1000, the longer side gives 4.0, so the factor is 4.
                // For 1500x800 it gives 1.5, which rounds to 2. An image no larger than maxSize
                // keeps 1.
                var sampleSize = if (width > height) {
                    if (width > maxSize) {
                        (width * 1.0f / maxSize).roundToInt()
                    } else {
                        1
                    }
                } else {
                    if (height > maxSize) {
                        (height * 1.0f / maxSize).roundToInt()
                    } else {
                        1
                    }
                }
                // A negative maxSize makes the ratio negative, and this raises it to 1.
                if (sampleSize < 1) {
                    sampleSize = 1
                }
                options.inJustDecodeBounds = false
                options.inSampleSize = sampleSize
                try {
                    fis.close()
                } catch (ex: IOException) {
                    MgLog.e("关闭文件流失败：$path")
                }
                fis = FileInputStream(path)
            }
            outBmp = BitmapFactory.decodeStream(fis, null, options)
            fis.close()
        } catch (e: Exception) {
            MgLog.e("读取图片失败：$path")
        } finally {
            // Runs on every path, including after the close in the success path; a second close of
            // a FileInputStream has no further effect.
            try {
                fis.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return outBmp
    }

    /**
     * Returns true when the package manager knows packageName, and false on any exception,
     * including a null name.
     */
    @Deprecated("可能检测不准确，不建议使用")
    @JvmStatic
    fun isAppInstalled(
        context: Context?,
        packageName: String?
    ): Boolean {
        return try {
            val pm = packageManager
            pm!!.getPackageInfo(packageName!!, 0) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reads the integer versionCode of any installed package; a package that is not found gives 0.
     */
    @Suppress("DEPRECATION")
    fun getApkVersionCode(context: Context?, packageName: String?): Int {
        var versionCode = 0
        try {
            val pm = packageManager
            versionCode = pm!!.getPackageInfo(packageName!!, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Package not found. could not get version code.")
        }
        return versionCode
    }
}
