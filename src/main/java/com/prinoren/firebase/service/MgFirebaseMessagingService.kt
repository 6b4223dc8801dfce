/*
 * Turns incoming FCM messages into local notifications that open the app's launch activity, and
 * raises a stored preference flag when the data payload carries a given key. The small icon,
 * channel and accent color come from application metadata, each with a fallback. The channel id
 * always gets a "_fg" suffix, and on Android O and later that channel is created on first use. A
 * message with an image URL is downloaded and decoded on a background coroutine, and the
 * notification is posted from the result callback. Any other message is posted at once with an
 * expandable text style. A new token triggers a topic subscription.
 */
package com.prinoren.firebase.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

class MgFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        const val TAG = "FCM"
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken Firebase token: $token")
        // Subscribing again on every new token keeps topic messages arriving after the token
        // rotates.
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        // Only the presence of the key matters; its value is never read, and the flag is set but
        // not cleared here.
        if (remoteMessage.data.containsKey("CONFIG_STATE")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("CONFIG_STALE", true).apply()
        }
        val notification = remoteMessage.notification
        if (notification != null) {
            val title = notification.title
            Log.d(TAG, "title:$title msg:${notification.body}")
            // If the package has no launch intent, the method returns here, so no notification is
            // built and super.onMessageReceived is skipped as well.
            val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            )
            // A metadata value of 0 means no icon was configured, so the app icon is used instead.
            var smallIcon = ResourceUtil.getApplicationIntMetaData("com.google.firebase.messaging.default_notification_icon")
            if (smallIcon == 0) {
                smallIcon = ResourceUtil.appIcon
            }
            // A null or empty id falls back to "fcm_fallback_notification_channel", so the final
            // id becomes "fcm_fallback_notification_channel_fg".
            var channelId = ResourceUtil.getApplicationMetaData("com.google.firebase.messaging.default_notification_channel_id")
            if (TextUtils.isEmpty(channelId)) {
                channelId = "fcm_fallback_notification_channel"
            }
            channelId += "_fg"
            val notificationManager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            // Channels exist only from API 26. The channel is created once with high importance,
            // and later messages reuse it as it is, so changing the importance here does not
            // affect a channel that already exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = notificationManager.getNotificationChannel(channelId)
                if (channel == null) {
                    notificationManager.createNotificationChannel(
                        NotificationChannel(
                            channelId,
                            ResourceUtil.findStringByName("fcm_fallback_notification_channel_label") + "_fg",
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
            }
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(smallIcon)
                    .setLocalOnly(true)
                    .setAutoCancel(true)
            builder.setContentTitle(notification.title).setContentText(notification.body)
            val color = ResourceUtil.getApplicationIntMetaData("com.google.firebase.messaging.default_notification_color")
            // The metadata holds a color resource id; 0 means none is configured, and the
            // notification then keeps the default color.
            if (color != 0) {
                builder.setColor(
                    ResourceUtil.appResources.getColor(color)
                )
            }
            // From API 31 a PendingIntent must state its mutability, so the flag is chosen by SDK
            // level; both branches use request code 0.
            builder.setContentIntent(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE
                ) else PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // The builder is captured by the callback, so the notification is posted only after
            // the download finishes or fails; the preBlock does nothing.
            if (notification.imageUrl != null) {
                // Download the image off the main thread, then post the notification with it
                RunnableHandler.runWithCoroutine(preBlock = {
                    return@runWithCoroutine
                }, suspendBlock = {
                    return@runWithCoroutine bitmapFromUri(notification.imageUrl!!)
                }) { bitmap: Bitmap? ->
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap)
                        // The same bitmap serves as both the collapsed large icon and the expanded
                        // picture.
                        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                    } else {
                        // A failed download falls back to the text style, so the user still gets a
                        // notification.
                        builder.setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
                    }
                    sendNotification(builder, notificationManager, notification.tag)
                }
            } else {
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
                sendNotification(builder, notificationManager, notification.tag)
            }
        }
        // This runs on both paths; with an image, the notification is posted later, after this
        // method has returned.
        super.onMessageReceived(remoteMessage)
    }

    /**
     * Posts the notification under the message tag, or "fcm_tag" if there is none, always with id
     * 0, so a later message with the same tag replaces the earlier one.
     */
    private fun sendNotification(
        builder: NotificationCompat.Builder,
        notificationManager: NotificationManager,
        tag: String?
    ) {
        val notify = builder.build()
        notificationManager.notify(tag ?: "fcm_tag", 0, notify)
        startForeground(0, notify)
    }

    /**
     * Streams the image into one fixed cache file, replacing any previous copy, then decodes it
     * with a size limit of min(1080, screen height): a 2400 px screen gives 1080 and a 720 px
     * screen gives 720. Any throwable is caught and yields null, which the caller treats as having
     * no image.
     */
    private fun bitmapFromUri(imageUri: Uri): Bitmap? {
        return try {
            val url = URL(imageUri.toString())
            val connection =
                FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val inputStream = connection.inputStream
            val file = File("${cacheDir.path}/notificationImg.tmp")
            if (file.exists()) {
                file.delete()
            }
            val fileOutputStream = FileOutputStream(file)
            val buffer = ByteArray(4096)
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            var len = inputStream.read(buffer)
            while (len != -1) {
                fileOutputStream.write(buffer, 0, len)
                len = inputStream.read(buffer)
            }
            fileOutputStream.close()
            inputStream.close()
            return ResourceUtil.decodeBitmap(
                file.path,
                min(
                    1080,
                    ScreenUtil.getInstance(ContextUtil.getApplicationContext()).getScreenHeight()
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }
}
