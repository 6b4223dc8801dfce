/*
 * Hashes passwords to lower-case MD5 hex. Exactly 32 lower-case hex characters count as already
 * hashed, so an upper-case hex value is hashed again.
 */
package com.prinoren.core.common.expand

import java.security.MessageDigest

private val MD5_PWD = Regex("^[0-9a-f]{32}$")

/**
 * The password as it is stored and sent: its MD5 in lower-case hex. A value that already is one
 * (a saved password being reused) is returned unchanged.
 */
fun String.toMd5Pwd(): String {
    if (MD5_PWD.matches(this)) return this
    val digest = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { String.format("%02x", it) }
}
