/*
 * Renders a QR code into a Bitmap with ZXing, using UTF-8 content and a one-module margin.
 */
package com.prinoren.core.common.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object CodeUtils {
    /** A size x size black-on-white QR code of content; null when it can't be encoded. */
    @JvmStatic
    fun createQRCode(content: String, size: Int): Bitmap? {
        // Empty content or an unusable size makes ZXing or createBitmap throw, and the catch turns
        // that into null.
        return try {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            )
            val pixels = IntArray(size * size)
            for (y in 0 until size) {
                for (x in 0 until size) {
                    // Filled row by row: the matrix's x is the column, so for size 3 the module at
                    // x=2, y=1 lands at index 5.
                    pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            MgLog.e("createQRCode: $e")
            null
        }
    }
}
