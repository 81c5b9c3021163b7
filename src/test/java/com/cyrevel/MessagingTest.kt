/*
 * Feeds RemoteMessage bundles straight into CyreVelMessagingService.onMessageReceived and inspects
 * the notification it posts. It inflates the collapsed and expanded RemoteViews against the app
 * context to read the texts and the banner. A local server serves a generated 640×200 PNG as the
 * banner and 404 for every other path. The last test checks onNewToken's topic subscription by
 * reading the queue Firebase keeps in shared preferences, since Google Play services is not there
 * to carry it out.
 */
package com.cyrevel

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Jobs 11 and 12: push messages shown by CyreVelMessagingService, and its topic subscription. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * The banner is encoded at run time, so its 640-pixel width can be checked after the service
     * downloads and decodes it.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private val server = serve { ex ->
        if (ex.requestURI.path == "/banner.png") ex.reply(200, "image/png", png) else ex.reply(404, "text/plain", "none".toByteArray())
    }
    /**
     * One service instance is created per test, without Firebase set up; only the token test
     * registers the Firebase provider.
     */
    private val service = Robolectric.buildService(CyreVelMessagingService::class.java).create().get()

    @After
    fun stop() = server.stop(0)

    /** Hands the service a message as Firebase does, and returns the notification it posted. */
    private fun receive(vararg pairs: Pair<String, String>): Notification {
        // Diffs against the notifications already posted, so single() picks the one this message
        // added and fails if it posted none or several.
        val before = shadowOf(nm).allNotifications.toSet()
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        return (shadowOf(nm).allNotifications - before).single()
    }

    /**
     * Inflates the expanded layout into a throwaway parent so its views can be looked up by id.
     */
    private fun Notification.expanded() = bigContentView.apply(app, FrameLayout(app))
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun dataMessageShowsCustomNotificationWithBannerThatOpensTheApp() {
        val n = receive("title" to "New tool", "body" to "Try it now", "imageUrl" to "${server.base}/banner.png")
        assertEquals(CyreVelMessagingService.CHANNEL_ID, n.channelId)
        // The channel the service registers must carry high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.channelId).importance)
        assertEquals(R.layout.notification_custom, n.contentView.layoutId)
        assertEquals(R.layout.notification_custom_big, n.bigContentView.layoutId)
        val collapsed = n.contentView.apply(app, FrameLayout(app))
        assertEquals("New tool", collapsed.text(R.id.notify_title))
        assertEquals("Try it now", collapsed.text(R.id.notify_body))
        // The time field starts with a bullet and a space, whatever the clock shows.
        assertTrue(collapsed.text(R.id.notify_time).startsWith("\u2022 "))
        val banner = n.expanded().findViewById<ImageView>(R.id.notify_banner)!!
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(640, (banner.drawable as BitmapDrawable).bitmap.width)

        // Tapping the notification must start MainActivity.
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }

    @Test
    fun missingFieldsFallBackAndAMissingOrFailingImageHidesTheBanner() {
        // With "gcm.n.e" set and no plain title or body, the title and body come from the
        // gcm.n.title and gcm.n.body keys of Firebase's notification payload; with no image URL
        // the banner is hidden.
        val block = receive("gcm.n.e" to "1", "gcm.n.title" to "From block", "gcm.n.body" to "Block body").expanded()
        assertEquals("From block", block.text(R.id.notify_title))
        assertEquals("Block body", block.text(R.id.notify_body))
        assertEquals(View.GONE, block.findViewById<View>(R.id.notify_banner)!!.visibility)

        // With no title or body anywhere, the title falls back to the app name and the body to
        // empty. An image URL that answers 404 hides the banner, just as a missing one does.
        val empty = receive("other" to "x", "imageUrl" to "${server.base}/missing.png").expanded()
        assertEquals("CyreVel", empty.text(R.id.notify_title))
        assertEquals("", empty.text(R.id.notify_body))
        assertEquals(View.GONE, empty.findViewById<View>(R.id.notify_banner)!!.visibility)
    }

    @Test
    fun newTokenAsksFirebaseToSubscribeToTheTopic() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cyrevel.firebaseinitprovider")
        service.onNewToken("token-1")
        // Firebase queues the topic operation and hands it to Google Play services, which the host lacks.
        val queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // Success means the queue string gains an entry naming the topic cyrevel_all.
        waitFor("topic operation queued") { queue.getString("topic_operation_queue", "")!!.contains("S!cyrevel_all") }
    }
}
