/*
 * Exercises CyreVelDownloadService end to end against a local HTTP server and the in-memory
 * TestMediaStore registered under the "media" authority. start() queues a service Intent,
 * startedService runs it, and because the download runs off the main thread, the test polls
 * notifications, store entries and the service's stop flag with waitFor. It covers success, HTTP
 * and HTML failures with Retry, Cancel mid-stream, and the DownloadManager fallback when a
 * foreground start throws. It also covers blob downloads assembled by the bridge from page chunks,
 * and the pure helpers kindOf, mimeFor and sanitize.
 */
package com.cyrevel

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import android.webkit.WebView
import com.cyrevel.CyreVelDownloadService.Companion.Kind
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Jobs 2 to 6: page downloads through CyreVelDownloadService, and blob downloads through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * report.pdf always succeeds. gone.zip answers 404 on the first request and the body
     * afterwards, so a retry can succeed. login.pdf answers 200 with HTML, the way a sign-in page
     * comes back in place of a file.
     */
    private val server = serve { ex ->
        when (ex.requestURI.path) {
            "/report.pdf" -> ex.reply(200, "application/pdf", BODY)
            "/gone.zip" -> if (goneServed++ == 0) ex.reply(404, "text/plain", "gone".toByteArray()) else ex.reply(200, "application/zip", BODY)
            "/login.pdf" -> ex.reply(200, "text/html; charset=utf-8", "<html>sign in</html>".toByteArray())
        }
    }
    /**
     * Counts gone.zip requests; it is read and bumped on the server's thread pool.
     */
    private var goneServed = 0

    @After
    fun stop() = server.stop(0)

    /**
     * Returns the first posted notification with exactly this title and, when text is given,
     * exactly this text. It returns null when there is none, so it also proves a notification is
     * absent.
     */
    private fun posted(title: String, text: String? = null) = shadowOf(nm).allNotifications.firstOrNull {
        it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title &&
            (text == null || it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text)
    }

    /**
     * Pulls the Intent out of the PendingIntent of the action button with this title, so the test
     * can deliver it to the service as a tap would.
     */
    private fun Notification.action(title: String) = shadowOf(actions.first { it.title == title }.actionIntent).savedIntent

    /** Runs the service with the intent that CyreVelDownloadService.start sent (or a notification's). */
    private fun startedService(intent: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(CyreVelDownloadService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun pageDownloadStreamsIntoPublicStorageAndPostsDownloadComplete() {
        // The colon in "my:report.pdf" is sanitized to an underscore. That gives my_report.pdf as
        // the stored name and my_report, without the extension, as the notification title.
        CyreVelDownloadService.start(app, "${server.base}/report.pdf", "my:report.pdf", "application/pdf")
        val service = startedService().get()
        assertEquals(7001, shadowOf(service).lastForegroundNotificationId)
        waitFor("done notification") { posted("my_report", "Download complete \u2022 v38") != null }

        // single() fails unless exactly one store entry exists.
        val (uri, entry) = media.entries.entries.single().let { it.key to it.value }
        assertEquals("my_report.pdf", entry.values.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("Download/CyreVel", entry.values.getAsString(MediaColumns.RELATIVE_PATH))
        // IS_PENDING back at 0 shows the service finalised the entry after writing the bytes.
        assertEquals(0, entry.values.getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(BODY, entry.file.readBytes())
        val open = shadowOf(posted("my_report")!!.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(uri, open.data)
        assertEquals("application/pdf", open.type)
        // The progress notification is removed once the download completes.
        assertNull(posted("Downloading my_report"))
        waitFor("service stopped") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun failedDownloadPostsTheReasonAndRetryRunsTheSameDownload() {
        CyreVelDownloadService.start(app, "${server.base}/gone.zip", "gone.zip", "")
        startedService()
        // The failure's short text is the file name without its extension; the expanded text adds
        // the status line "HTTP 404" on a second line.
        waitFor("404 failure") { posted("Download Failed", "gone") != null }
        val failed = posted("Download Failed", "gone")!!
        assertEquals("gone\nHTTP 404", failed.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // A failed download leaves no entry in the store.
        assertTrue(media.entries.isEmpty())

        val retry = failed.action("Retry")
        assertEquals("${server.base}/gone.zip", retry.getStringExtra(CyreVelDownloadService.EXTRA_URL))
        // The Retry Intent carries the same URL, and the server's second gone.zip request now
        // answers 200.
        startedService(retry)
        waitFor("retried download") { posted("gone", "Download complete \u2022 v38") != null }
        assertArrayEquals(BODY, media.entries.values.single().file.readBytes())

        CyreVelDownloadService.start(app, "${server.base}/login.pdf", "login.pdf", "")
        startedService()
        waitFor("html failure") { posted("Download Failed", "login") != null }
        // HTML served with status 200 still counts as a failure, and the status line is marked as
        // a blocked or expired link.
        assertEquals(
            "login\nHTTP 200 (blocked or expired link)",
            posted("Download Failed", "login")!!.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        )
        // Only the retried gone.zip remains, so the HTML body was not kept.
        assertEquals(1, media.entries.size)
    }

    @Test
    fun cancelStopsTheStreamAndDeletesThePartialFile() {
        // A slow stream: 30% of the bytes, then nothing until the connection is reset. The host's
        // HttpURLConnection only lets Cancel's disconnect() through once the blocked read returns, so
        // the reset ends that read with an error, as disconnect() does on the device.
        val release = CountDownLatch(1)
        val slow = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            slow.accept().use { c ->
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100000\r\n\r\n".toByteArray() + ByteArray(30_000))
                release.await(10, TimeUnit.SECONDS)
                // Linger with a zero timeout makes the socket close with a reset, which ends the
                // client's blocked read with an error.
                c.setSoLinger(true, 0)
            }
        }
        CyreVelDownloadService.start(app, "http://127.0.0.1:${slow.localPort}/slow.mp4", "slow.mp4", "")
        val controller = startedService()
        // Progress steps of at least 5 points: 30% of the bytes show as 25 to 30.
        waitFor("progress") { (posted("Downloading slow")?.extras?.getInt(Notification.EXTRA_PROGRESS) ?: 0) >= 25 }
        // A video/mp4 response places the entry under Movies/CyreVel, unlike the PDF under
        // Download/CyreVel; the entry already exists while the bytes are still streaming.
        assertEquals("Movies/CyreVel", media.entries.values.single().values.getAsString(MediaColumns.RELATIVE_PATH))

        val cancel = posted("Downloading slow")!!.action("Cancel")
        assertEquals(CyreVelDownloadService.ACTION_CANCEL, cancel.action)
        // The reset comes once this thread is blocked in Cancel's disconnect(), after the flag is set.
        val testThread = Thread.currentThread()
        // The server is released only once this thread is WAITING inside the service's disconnect,
        // so the cancel flag is set before the read fails.
        thread { while (testThread.state != Thread.State.WAITING) Thread.sleep(10); release.countDown() }
        // Cancel goes to the same running service instance as a second start command.
        controller.withIntent(cancel).startCommand(0, 2)
        // After Cancel the partial entry is deleted and the service stops itself; no progress,
        // completion or failure notification may remain.
        waitFor("cancelled") { media.entries.isEmpty() && shadowOf(controller.get()).isStoppedBySelf }
        assertNull(posted("Downloading slow"))
        assertNull(posted("slow"))
        assertNull(posted("Download Failed"))
        slow.close()
    }

    @Test
    fun refusedForegroundHandsTheUrlToDownloadManager() {
        CyreVelDownloadService.start(app, "${server.base}/report.pdf", "report.pdf", "", userAgent = "PageAgent")
        val controller = Robolectric.buildService(CyreVelDownloadService::class.java, shadowOf(app).nextStartedService).create()
        // Makes startForeground throw, as the platform does when a foreground start is not
        // allowed.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("foreground not allowed"))
        controller.startCommand(0, 1)

        // The fallback hands URL, title and the page's user agent to DownloadManager, stops
        // itself, and writes nothing to the store.
        val dm = shadowOf(controller.get().getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals("${server.base}/report.pdf", request.uri.toString())
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent" })
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(media.entries.isEmpty())
    }

    @Test
    fun blobChunksInAnyOrderAreSavedAndBadBlobsShowDownloadFailed() {
        // The bridge is built with the application context and a bare WebView; no activity is
        // needed.
        val bridge = CyreVelBridge(app, WebView(app))
        // A base64 data URL is cut into 7-character pieces and sent last piece first, so the
        // bridge must reassemble the pieces by index.
        val parts = ("data:text/plain;base64," + Base64.encodeToString("hello blob".toByteArray(), Base64.NO_WRAP)).chunked(7)
        bridge.onBlobStart("b1", "notes.txt", "text/plain", parts.size)
        // An index equal to the chunk count is out of range and must be ignored; its text never
        // appears in the saved file.
        bridge.onBlobChunk("b1", parts.size, "ignored")
        for (i in parts.indices.reversed()) bridge.onBlobChunk("b1", i, parts[i])
        waitFor("blob saved") { posted("notes", "Download complete \u2022 v38") != null }
        assertEquals("hello blob", media.entries.values.single().file.readText())
        assertEquals("Downloading notes.txt", ShadowToast.getTextOfLatestToast())

        bridge.onBlobStart("b2", "bad.txt", "text/plain", 1)
        // A chunk that is not a data URL fails the blob with a toast, and nothing is saved, so the
        // store still holds one entry at the end.
        bridge.onBlobChunk("b2", 0, "not a data url")
        waitFor("bad blob toast") { ShadowToast.getTextOfLatestToast() == "Download failed" }

        // An error reported by the page shows its message in the toast, even for an id that was
        // never started.
        bridge.onBlobError("b3", "quota exceeded")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download failed: quota exceeded", ShadowToast.getTextOfLatestToast())
        assertEquals(1, media.entries.size)
    }

    @Test
    fun kindOfGoesByMimeTypeFirstThenExtension() {
        // The MIME type wins over the extension: clip.mp4 with image/png is IMAGE. An empty type
        // falls back to the extension, matched regardless of case, and .ogg counts as audio.
        assertEquals(Kind.IMAGE, CyreVelDownloadService.kindOf("clip.mp4", "image/png"))
        assertEquals(Kind.VIDEO, CyreVelDownloadService.kindOf("clip.WEBM", ""))
        assertEquals(Kind.AUDIO, CyreVelDownloadService.kindOf("track", "audio/mpeg"))
        assertEquals(Kind.AUDIO, CyreVelDownloadService.kindOf("song.ogg", ""))
        // A non-media type with a .pdf ending gives OTHER, even though the name starts with "mp4".
        assertEquals(Kind.OTHER, CyreVelDownloadService.kindOf("mp4.pdf", "application/pdf"))
    }

    @Test
    fun mimeForKeepsAGivenTypeAndOtherwiseGoesByExtension() {
        // A given type is kept even when it disagrees with the extension. application/octet-stream
        // counts as not given, so A.PDF maps to application/pdf. An unknown extension falls back
        // to application/octet-stream.
        assertEquals("text/plain", CyreVelDownloadService.mimeFor("a.pdf", "text/plain"))
        assertEquals("application/pdf", CyreVelDownloadService.mimeFor("A.PDF", "application/octet-stream"))
        assertEquals("audio/mpeg", CyreVelDownloadService.mimeFor("b.mp3", ""))
        assertEquals("application/octet-stream", CyreVelDownloadService.mimeFor("c.xyz", ""))
    }

    @Test
    fun sanitizeReplacesBadCharactersAndCapsBaseAndExtension() {
        // The name is trimmed and "/", ":" and "?" become underscores. The base is capped at 80
        // characters and the extension at 11 ("abcdefghijk"). A name that is only a dot-extension
        // is kept, and a blank name becomes cyrevel-download.
        assertEquals("a_b_c_d.pdf", CyreVelDownloadService.sanitize(" a/b:c?d.pdf "))
        assertEquals("x".repeat(80) + ".pdf", CyreVelDownloadService.sanitize("x".repeat(100) + ".pdf"))
        assertEquals("f.abcdefghijk", CyreVelDownloadService.sanitize("f.abcdefghijklmnop"))
        assertEquals(".env", CyreVelDownloadService.sanitize(".env"))
        assertEquals("y".repeat(80), CyreVelDownloadService.sanitize("y".repeat(100)))
        assertEquals("cyrevel-download", CyreVelDownloadService.sanitize("  "))
    }

    companion object {
        /**
         * The 50,000 bytes cycle through 0 to 250, so a shifted or truncated copy cannot compare
         * equal.
         */
        private val BODY = ByteArray(50_000) { (it % 251).toByte() }
    }
}
