/*
 * Opens VideoPlayerActivity with url and referer extras and watches which requests reach a local
 * server that logs each path with its Referer. The server answers every request with 404, so every
 * playback attempt fails. Toasts show which route the player took. For proxy URLs with an inner
 * url parameter, a referer taken from the query means the inner URL is played directly first, then
 * exactly once through the proxy. Without such a referer, the player goes straight to the proxy
 * with the page's referer.
 */
package com.cyrevel

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Job 9: the page's playVideo opens VideoPlayerActivity, which plays the stream on ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /** Each request's path and query, with its Referer. Every stream answers 404. */
    private val requests = CopyOnWriteArrayList<Pair<String, String?>>()
    private val server = serve { ex ->
        requests += ex.requestURI.toString() to ex.requestHeaders.getFirst("Referer")
        ex.reply(404, "text/plain", "no stream".toByteArray())
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Builds and runs the player activity directly, with a default page referer.
     */
    private fun play(url: String, referer: String = "https://page.example/") =
        Robolectric.buildActivity(VideoPlayerActivity::class.java, android.content.Intent(app, VideoPlayerActivity::class.java)
            .putExtra("url", url).putExtra("referer", referer)).setup().get()

    /**
     * Waits until a logged request whose path and query start with this path carried exactly this
     * Referer.
     */
    private fun requested(path: String, referer: String) = waitFor("$path with Referer $referer") {
        requests.any { it.first.startsWith(path) && it.second == referer }
    }

    /**
     * The inner URL is encoded into the url parameter; extra parameters are appended raw.
     */
    private fun proxy(kind: String, query: String) = "${server.base}/api/$kind?url=" + Uri.encode("${server.base}/inner/clip.mp4") + query

    @Test
    fun playVideoOpensThePlayerOnTheUrlWithItsReferer() {
        // playVideo only starts the activity through an Intent; the test then builds the activity
        // from that captured Intent.
        CyreVelBridge(app, WebView(app)).playVideo("${server.base}/v/clip.mp4", "https://page.example/watch")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("${server.base}/v/clip.mp4", intent.getStringExtra("url"))
        assertEquals("https://page.example/watch", intent.getStringExtra("referer"))

        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // The content view's first child is a container whose first child must be a
        // StyledPlayerView with a player attached.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertNotNull((view.getChildAt(0) as StyledPlayerView).player)
        requested("/v/clip.mp4", "https://page.example/watch")
        activity.finish()
    }

    @Test
    fun proxyUrlPlaysDirectlyThenFallsBackOnceToTheProxy() {
        val url = proxy("hls-proxy", "&referer=" + Uri.encode("https://origin.example/"))
        play(url)
        // The toast shown right after setup names direct play.
        assertEquals("Direct play (no Worker)", ShadowToast.getTextOfLatestToast())
        requested("/inner/clip.mp4", "https://origin.example/")
        waitFor("fallback toast") { ShadowToast.getTextOfLatestToast() == "Proxy play (Worker)" }
        // The fallback request to the proxy still carries the referer taken from the query.
        requested("/api/hls-proxy", "https://origin.example/")
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Could not play this stream" }
        // No further retry: the player stays on the failed proxy.
        val seen = requests.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(300)
        assertEquals(seen, requests.size)
    }

    @Test
    fun resolveStreamUrlTakesRefererBeforeRefAndNeedsOne() {
        // When both are given, the "referer" parameter wins over "ref".
        play(proxy("crichd-proxy", "&ref=https%3A%2F%2Fref.example%2F&referer=https%3A%2F%2Freferer.example%2F"))
        requested("/inner/clip.mp4", "https://referer.example/")
        play(proxy("crichd-proxy", "&ref=https%3A%2F%2Fref.example%2F"))
        requested("/inner/clip.mp4", "https://ref.example/")
        requests.clear()
        // With neither parameter there is no direct attempt: the proxy is requested with the
        // page's referer, and the inner URL is never fetched.
        play(proxy("crichd-proxy", ""), "https://page.example/live")
        assertEquals("Proxy play (Worker)", ShadowToast.getTextOfLatestToast())
        requested("/api/crichd-proxy", "https://page.example/live")
        assertEquals(0, requests.count { it.first.startsWith("/inner/") })
    }
}
