/*
 * Singleton around Firebase Remote Config. init runs only once: it chooses the minimum fetch
 * interval, then fetches and activates values. On success it saves every key starting with
 * "abkey_" into shared preferences under "abTestFlag" as a sorted, query-style string. Until init
 * has run, setDefaults and getConfig log an error and return early, getConfig returning the
 * caller's default. getAllConfigs has no such guard and reads the lateinit field directly, so it
 * needs init to have run first.
 */
package com.prinoren.firebase

import android.content.Context
import android.preference.PreferenceManager
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.prinoren.core.common.util.DebugUtils
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.SharedPreferencesUtils
import java.util.Locale
import java.util.TreeSet

class FirebaseRemoteConfigHelper private constructor() {

    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    private var inited : Boolean = false

    /**
     * Holder object whose instance is built on first access; the lazy property below delegates to
     * it.
     */
    private object FirebaseRemoteConfigHelperHolder {
        val instance = FirebaseRemoteConfigHelper()
    }

    @Retention(AnnotationRetention.SOURCE)
    private annotation class ValueTypes

    companion object {
        @get:JvmName("instance")
        val instance: FirebaseRemoteConfigHelper by lazy { FirebaseRemoteConfigHelperHolder.instance }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfigHelper = instance

        /**
         * Type names matched against the upper-cased valueType in getConfig; any other name yields
         * a String.
         */
        const val STRING: String = "STRING"
        const val DOUBLE: String = "DOUBLE"
        const val BOOLEAN: String = "BOOLEAN"
        const val BYTEARRAY: String = "BYTEARRAY"
        const val LONG: String = "LONG"
    }

    fun init(context: Context) {
        // inited is set before the fetch starts, so a later call returns at once even if that
        // fetch failed.
        if (inited) {
            return
        }
        this.inited = true
        mFirebaseRemoteConfig = Firebase.remoteConfig
        // Fetches are limited to one per 1800 seconds. Debug mode or a true CONFIG_STALE
        // preference sets the limit to 0, so every init goes to the server.
        var minInterval: Long = 1800
        if (DebugUtils.getInstance().isDebugMode || PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("CONFIG_STALE", false)
        ) {
            minInterval = 0
        }
        val defaultConfigSetting: FirebaseRemoteConfigSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = minInterval
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(defaultConfigSetting)
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener {
            val successful = it.isSuccessful
            MgLog.d("fetch remote config:$successful")
            if (successful) {
                val builder: StringBuilder = StringBuilder()
                val keys = mFirebaseRemoteConfig.all.keys
                // Sorting keeps the flag order stable. For example, abkey_b=2, abkey_a=1 and
                // other=x build "abkey_a=1&abkey_b=2&".
                val abKeys: TreeSet<String> = TreeSet { o1, o2 -> o1.compareTo(o2) }
                abKeys.addAll(keys)
                for (key in abKeys) {
                    if (key.startsWith("abkey_")) {
                        builder.append(key).append("=")
                            .append(mFirebaseRemoteConfig.all[key]!!.asString()).append("&")
                    }
                }
                // The builder is non-empty only if some abkey_ key matched. The trailing "&" is
                // cut off; with no matches, any earlier flag is removed.
                if (builder.length > 1) {
                    val flag: String = builder.substring(0, builder.length - 1)
                    builder.setLength(0)
                    SharedPreferencesUtils.setString("abTestFlag", flag)
                } else {
                    SharedPreferencesUtils.remove("abTestFlag")
                }
            }
        }
    }

    fun setDefaults(defaultsValues: Map<String, Any>?) {
        if (hasNotInit()) {
            return
        }
        // The defaults map must not be null; the !! throws on null.
        mFirebaseRemoteConfig.setDefaultsAsync(defaultsValues!!)
    }


    private fun hasNotInit(): Boolean {
        if (inited) {
            return false
        }
        MgLog.e("请先调用 init 方法！")
        return true
    }

    fun getAllConfigs(): Map<String, FirebaseRemoteConfigValue> {
        return mFirebaseRemoteConfig.all
    }

    @ValueTypes
    fun getConfig(key: String?, @ValueTypes valueType: String, defaultVal: Any?):Any? {
        if (hasNotInit()) {
            return defaultVal
        }
        // A key that is missing or null returns defaultVal without any conversion.
        if (null == mFirebaseRemoteConfig.all[key]) {
            return defaultVal
        }
        // Upper-casing lets callers pass "long" or "Long" and still reach the LONG branch.
        when (valueType.uppercase(Locale.getDefault())) {
            LONG -> {
                return mFirebaseRemoteConfig.all[key]!!.asLong()
            }
            DOUBLE -> {
                return mFirebaseRemoteConfig.all[key]!!.asDouble()
            }
            BOOLEAN -> {
                return mFirebaseRemoteConfig.all[key]!!.asBoolean()
            }
            BYTEARRAY -> {
                return mFirebaseRemoteConfig.all[key]!!.asByteArray()
            }
            else -> {
                return mFirebaseRemoteConfig.all[key]!!.asString()
            }
        }
    }


}
