// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which can't be had here:
// one config value, read in the forms FirebaseRemoteConfigHelper asks for.
package com.google.firebase.remoteconfig

/**
 * Firebase's interface also declares getSource(), which this one lacks.
 */
interface FirebaseRemoteConfigValue {
    fun asString(): String
    fun asLong(): Long
    fun asDouble(): Double
    fun asBoolean(): Boolean
    fun asByteArray(): ByteArray
}
