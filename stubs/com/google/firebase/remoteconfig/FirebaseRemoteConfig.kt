// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which can't be had here.
// There is no Firebase backend: fetch() reads the values set on the stand-in's backend,
// RemoteConfigBackend (empty unless a test or the host sets values). Fetched values become active on
// activate, at most once per minimum fetch interval; defaults fill in the keys the backend lacks.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.nio.charset.StandardCharsets

class FirebaseRemoteConfig internal constructor() {

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val defaults = LinkedHashMap<String, String>()
    private var active: Map<String, String> = emptyMap()
    private var lastFetchMillis = 0L

    /** The active values, with the defaults under them. */
    val all: Map<String, FirebaseRemoteConfigValue>
        @Synchronized get() {
            val merged = LinkedHashMap<String, FirebaseRemoteConfigValue>()
            defaults.forEach { (k, v) -> merged[k] = Value(v) }
            active.forEach { (k, v) -> merged[k] = Value(v) }
            return merged
        }

    @Synchronized
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults.clear()
        defaults.forEach { (k, v) -> this.defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** true when the fetch brought values that differ from the active ones. */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        val now = System.currentTimeMillis()
        if (lastFetchMillis != 0L && now - lastFetchMillis < settings.minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false)
        }
        lastFetchMillis = now
        val fetched = RemoteConfigBackend.values()
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    private class Value(private val value: String) : FirebaseRemoteConfigValue {
        override fun asString() = value
        /**
         * A value that is not a number gives 0 here, whereas Firebase throws
         * IllegalArgumentException for it. asDouble does the same.
         */
        override fun asLong() = value.trim().toLongOrNull() ?: 0L
        override fun asDouble() = value.trim().toDoubleOrNull() ?: 0.0
        /**
         * Text other than these true forms is false here, whereas Firebase throws
         * IllegalArgumentException for a value that matches neither its true nor its false forms.
         */
        override fun asBoolean() = value.trim().lowercase() in setOf("1", "true", "t", "yes", "y", "on")
        override fun asByteArray() = value.toByteArray(StandardCharsets.UTF_8)
    }

    companion object {
        internal val instance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

/** The stand-in's "server side": the values a fetch returns. */
object RemoteConfigBackend {
    private val remote = LinkedHashMap<String, String>()

    @JvmStatic
    @Synchronized
    fun setValue(key: String, value: String?) {
        if (value == null) remote.remove(key) else remote[key] = value
    }

    @JvmStatic
    @Synchronized
    fun values(): Map<String, String> = LinkedHashMap(remote)
}
