/*
 * Turns strings into single-line, URL-safe Base64 and back, with optional gzip compression; both
 * directions must use the same compress flag.
 */
package com.prinoren.core.common.util

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Text to Base64 (URL-safe, no wrap), gzip-compressed first when compress is true; and back. */
object Base64Coder {
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP

    @JvmStatic
    fun compressAndEncode(data: String, compress: Boolean): String {
        var bytes = data.toByteArray(Charsets.UTF_8)
        if (compress) {
            val out = ByteArrayOutputStream()
            // use closes the gzip stream before toByteArray, and closing is what writes the gzip
            // trailer; reading the bytes earlier would give truncated data.
            GZIPOutputStream(out).use { it.write(bytes) }
            bytes = out.toByteArray()
        }
        return Base64.encodeToString(bytes, FLAGS)
    }

    /** The inverse of compressAndEncode with the same flag; "" when data can't be decoded. */
    @JvmStatic
    fun decodeAndUnCompress(data: String, compress: Boolean): String {
        return try {
            var bytes = Base64.decode(data, FLAGS)
            if (compress) {
                // Bytes that are not gzip throw here, and bad Base64 throws in decode; both end in
                // the catch and return "".
                bytes = GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
            }
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            MgLog.e("decodeAndUnCompress: $e")
            ""
        }
    }
}
