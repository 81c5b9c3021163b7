/*
 * Runs the bridge's downloadVideo against a local server and checks two outputs: the JavaScript
 * callback evaluated on the WebView, and the request queued on the shadow DownloadManager. The
 * pages cover a video tag with a relative src, a page whose first media attribute is a meta
 * content that follows a script src, and a page with only an image. A direct test of
 * VideoResolver.resolve covers media URLs returned untouched and pages that fail to load.
 */
package com.cyrevel

import android.app.DownloadManager
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 10: the page's downloadVideo resolves the media URL with VideoResolver and hands it to DownloadManager. */
@RunWith(RobolectricTestRunner::class)
class VideoDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = serve { ex ->
        when (ex.requestURI.path) {
            "/watch/1" -> ex.reply(200, "text/html", "<html><video src=\"clip.mp4\" poster=\"p.jpg\"></video></html>".toByteArray())
            "/watch/og" -> ex.reply(200, "text/html", ("<script src=\"/app.js\"></script>" +
                "<meta property=\"og:video\" content='/media/a.WEBM'><source src=\"b.mp4\">").toByteArray())
            "/plain" -> ex.reply(200, "text/html", "<html><img src=\"a.png\"></html>".toByteArray())
            else -> ex.reply(404, "text/plain", "missing".toByteArray())
        }
    }
    private val webView = WebView(app)
    private val bridge = CyreVelBridge(app, webView)
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    @After
    fun stop() = server.stop(0)

    /** Calls downloadVideo as the page does and returns the page callback it ran. */
    private fun download(pageUrl: String, title: String): String {
        // The previous script is remembered so waitFor can tell when the new callback arrives,
        // since downloadVideo finishes on a worker thread.
        val before = shadowOf(webView).lastEvaluatedJavascript
        bridge.downloadVideo(pageUrl, title)
        waitFor("page callback") { shadowOf(webView).lastEvaluatedJavascript != before }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun lastRequest() = shadowOf(downloads.getRequest(downloads.requestCount - 1L))

    @Test
    fun videoPageIsDownloadedUnderItsCleanedTitle() {
        val page = "${server.base}/watch/1"
        // The callback returns the page URL with true and "on-device". In the title, the colon and
        // question mark become underscores, and the resolved URL's .mp4 is appended; the result
        // serves as both title and destination file name.
        assertEquals("window.__cyrevelDlResult && window.__cyrevelDlResult('$page', true, 'on-device')", download(page, "My clip: part 1?"))
        assertEquals("${server.base}/watch/clip.mp4", lastRequest().uri.toString())
        assertEquals("My clip_ part 1_.mp4", lastRequest().title)
        assertEquals("My clip_ part 1_.mp4", lastRequest().destination.lastPathSegment)
    }

    @Test
    fun pageWithoutMediaReportsResolveFailed() {
        val page = "${server.base}/plain"
        // A page with no media attribute reports false with "on-device resolve failed" and queues
        // nothing.
        assertEquals("window.__cyrevelDlResult && window.__cyrevelDlResult('$page', false, 'on-device resolve failed')", download(page, "x"))
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun resolveReturnsMediaUrlsAsTheyAreOrTheFirstMediaAttributeOfThePage() {
        assertEquals("http://127.0.0.1:1/a/song.mp3?x=1", VideoResolver.resolve("http://127.0.0.1:1/a/song.mp3?x=1"))
        // The script's /app.js is skipped for not being media. The og:video content comes before
        // the source tag's b.mp4, so it wins, with its upper-case WEBM kept.
        assertEquals("${server.base}/media/a.WEBM", VideoResolver.resolve("${server.base}/watch/og"))
        // A 404 page and a closed port both give null.
        assertNull(VideoResolver.resolve("${server.base}/gone"))
        assertNull(VideoResolver.resolve("http://127.0.0.1:1/closed"))
    }

    @Test
    fun enqueueDownloadTakesTheExtensionFromTheUrlAndAddsItOnce() {
        // These page URLs already end in a media extension, so resolve returns them without any
        // request. A title already ending in that extension is kept, a bare title gets it
        // appended, and an empty title falls back to cyrevel-video.
        download("${server.base}/v/a.webm", "trailer.webm")
        assertEquals("trailer.webm", lastRequest().title)
        download("${server.base}/v/b.mp3", "song")
        assertEquals("song.mp3", lastRequest().title)
        download("${server.base}/v/c.mp4", "")
        assertEquals("cyrevel-video.mp4", lastRequest().title)
    }
}
