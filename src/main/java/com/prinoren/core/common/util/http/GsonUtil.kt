/*
 * Holds one lazily created Gson, reached from Kotlin through instance and from Java through
 * getInstance.
 */
package com.prinoren.core.common.util.http

import com.google.gson.Gson
import java.lang.reflect.Type

/** One shared Gson; fromJson gives null for blank or malformed text. */
class GsonUtil private constructor() {
    private val gson = Gson()

    companion object {
        @get:JvmName("instance")
        val instance: GsonUtil by lazy { GsonUtil() }

        @JvmStatic
        fun getInstance(): GsonUtil = instance
    }

    fun getGson(): Gson = gson

    fun toJson(any: Any?): String = gson.toJson(any)

    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    fun <T> fromJson(json: String?, type: Type): T {
        // Unlike the Class overload, this neither checks for blank text nor catches parse errors,
        // so malformed JSON throws; postPlaintJson catches it.
        return gson.fromJson(json, type)
    }
}
