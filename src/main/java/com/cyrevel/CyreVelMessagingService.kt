/*
 * Receives FCM messages and posts each one as a high-priority notification with custom collapsed
 * and expanded layouts, adding a banner image downloaded from the message's URL when one is given.
 * onMessageReceived picks the title, body and image URL. showNotification then makes sure the
 * channel exists, fetches and downsamples the banner through downloadBitmap, fills both
 * RemoteViews and posts them under an id derived from the clock. onNewToken joins the device to
 * the broadcast topic again each time FCM issues a token.
 */
package com.cyrevel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.URL
import java.util.Date

/**
 * FCM receiver: subscribes to the announcements topic on token refresh and
 * renders incoming messages as a local notification. */
class CyreVelMessagingService : FirebaseMessagingService() {

    /**
     * CHANNEL_ID must match between createChannel and the Builder, because on Android 8+ a
     * notification is posted to a channel by this id.
     */
    companion object {
        const val TAG = "CyreVelFcm"
        const val TOPIC = "cyrevel_all"
        const val CHANNEL_ID = "cyrevel_announcements"
    }

    /**
     * The subscription result is only logged; a failed subscribe is not retried until the next
     * token refresh.
     */
    override fun onNewToken(token: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
            .addOnCompleteListener { t -> Log.d(TAG, "topic $TOPIC subscribe: ${t.isSuccessful}") }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        // Data-payload keys win over the notification block. The title falls back to "CyreVel"
        // and the body to an empty string, so neither is ever null.
        val title = d["title"] ?: msg.notification?.title ?: "CyreVel"
        val body = d["body"] ?: msg.notification?.body ?: ""
        // The image URL has no final fallback, so null here means the notification gets no banner.
        val imageUrl = d["imageUrl"] ?: msg.notification?.imageUrl?.toString()
        showNotification(title, body, imageUrl)
    }

    private fun showNotification(title: String, body: String, imageUrl: String?) {
        // On Android 8+ the channel must exist before notify; calling this on every message is
        // cheap because createChannel returns early once the channel exists.
        createChannel()
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, and tapping any of them opens MainActivity in a fresh task because of
        // CLEAR_TASK. FLAG_IMMUTABLE is required from Android 12.
        val pi = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A null or blank URL skips the download. downloadBitmap catches its own failures and
        // returns null, and a null banner makes the expanded layout hide the banner view.
        val banner: Bitmap? = imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            try {
                downloadBitmap(url)
            } catch (e: Exception) {
                Log.w(TAG, "banner download failed: ${e.message}")
                null
            }
        }

        // Time label shown next to the title, e.g. "• 2:40 PM".
        val time = "• " + DateFormat.getTimeFormat(this).format(Date())

        // The collapsed layout has no banner slot, so it only gets the title, body and time.
        val collapsed = RemoteViews(packageName, R.layout.notification_custom).apply {
            setTextViewText(R.id.notify_title, title)
            setTextViewText(R.id.notify_body, body)
            setTextViewText(R.id.notify_time, time)
        }
        val expanded = RemoteViews(packageName, R.layout.notification_custom_big).apply {
            setTextViewText(R.id.notify_title, title)
            setTextViewText(R.id.notify_body, body)
            setTextViewText(R.id.notify_time, time)
            if (banner != null) {
                setImageViewBitmap(R.id.notify_banner, banner)
                setViewVisibility(R.id.notify_banner, View.VISIBLE)
            } else {
                // GONE rather than INVISIBLE, so the expanded layout does not keep empty space for
                // the banner.
                setViewVisibility(R.id.notify_banner, View.GONE)
            }
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify_small)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)

        // App logo as the notification's large icon.
        try {
            // decodeResource returns null when the drawable is not a bitmap, such as a vector, and
            // in that case no large icon is set.
            BitmapFactory.decodeResource(resources, R.drawable.ic_notify_logo)?.let {
                builder.setLargeIcon(it)
            }
        } catch (e: Exception) {
            Log.w(TAG, "logo decode failed: ${e.message}")
        }

        builder.setCustomContentView(collapsed)
        builder.setCustomBigContentView(expanded)

        // Taking the remainder by Int.MAX_VALUE keeps the value between 0 and Int.MAX_VALUE - 1,
        // so toInt never overflows. Messages that arrive in different milliseconds get different
        // ids, so a new message does not replace the previous notification.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(id, builder.build())
    }

    private fun createChannel() {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returning early keeps the name and importance from when the channel was first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "CyreVel Announcements", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "New tools and updates from CyreVel" }
        )
    }

    /**
     * A blocking read with 8-second connect and read timeouts. Any Throwable, including a
     * malformed URL or running out of memory, is logged and gives null.
     */
    private fun downloadBitmap(urlStr: String): Bitmap? = try {
        val conn = URL(urlStr).openConnection().apply {
            connectTimeout = 8000; readTimeout = 8000
        }
        val bytes = conn.getInputStream().use { it.readBytes() }
        // Read bounds first, then downsample so the width stays within maxDim.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. If the bytes are not an image, outWidth stays -1, the loop below does not run
        // and the second decode returns null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var inSampleSize = 1
        val maxDim = 1600
        // Power-of-two sampling checks the width only. For a 4000 px image: 4000 > 1600 gives 2,
        // then 2000 > 1600 gives 4, then 1000 stops, so the image decodes about 1000 px wide.
        while (opts.outWidth / inSampleSize > maxDim) inSampleSize *= 2
        val finalOpts = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, finalOpts)
    } catch (e: Throwable) {
        Log.w(TAG, "banner download/decode failed", e); null
    }
}
