/*
 * Downloads an image over HTTP on the IO dispatcher, so callers may suspend from the main thread.
 */
package com.prinoren.core.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BitmapUtils {
    /** Downloads and decodes an image (on the IO dispatcher); null on any failure. */
    suspend fun loadBitmapFromUrl(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // 15 s each for connecting and for reading; running past either limit throws, and the
            // result is null.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doInput = true
            conn.connect()
            // decodeStream also returns null when the data is not an image.
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            MgLog.e("loadBitmapFromUrl $url: $e")
            null
        }
    }
}
