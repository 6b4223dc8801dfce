/*
 * Device and package helpers: signing-certificate fingerprints, the Android ID, opening the store
 * page and a Play services check. The three digest getters all go through signatureDigest and
 * differ only in algorithm and output form.
 */
package com.prinoren.core.common.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest

object MgUtils {

    @JvmStatic
    fun getSHA1(context: Context): String = signatureDigest(context, "SHA1", true)

    @JvmStatic
    fun getSHA256(context: Context): String = signatureDigest(context, "SHA256", true)

    /** The Facebook-style key hash: Base64 of the SHA-1 of the signing certificate. */
    @JvmStatic
    fun getKeyHash(context: Context): String = signatureDigest(context, "SHA1", false)

    /** Digest of the first signing certificate, as colon-separated hex or as Base64; "" if unreadable. */
    private fun signatureDigest(context: Context, algorithm: String, hex: Boolean): String {
        return try {
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val cert = info.signatures?.firstOrNull()?.toByteArray() ?: return ""
            val digest = MessageDigest.getInstance(algorithm).digest(cert)
            // Upper-case hex joined by colons, e.g. the bytes 0x0A and 0xFF give 0A:FF; a SHA-1
            // gives 20 pairs.
            if (hex) digest.joinToString(":") { String.format("%02X", it) }
            else Base64.encodeToString(digest, Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getAndroidID(context: Context): String? {
        return try {
            // Any failure reading the setting gives null instead of an exception.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
    }

    /** Opens this app's page in the store app, else in the browser. */
    @JvmStatic
    fun openMarketDetailPage(activity: Activity) {
        val pkg = activity.packageName
        try {
            // The market scheme opens an installed store app; if there is none, the web store page
            // opens in a browser, and if that also fails, the error is only logged.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
            } catch (e2: ActivityNotFoundException) {
                MgLog.e("openMarketDetailPage: $e2")
            }
        }
    }

    /** Whether Google Play services is installed and enabled on the device. */
    @JvmStatic
    fun isSupportGoogleServices(activity: Activity): Boolean {
        return try {
            // An installed but disabled package gives false, and so does a missing one.
            activity.packageManager.getApplicationInfo("com.google.android.gms", 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
