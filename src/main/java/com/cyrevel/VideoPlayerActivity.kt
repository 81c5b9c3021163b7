/*
 * Plays one stream URL from the launching Intent in a full-screen ExoPlayer view, choosing HLS,
 * DASH or progressive loading from the URL text. resolveStreamUrl first tries to unwrap a proxy
 * URL into its inner link and referer. If direct playback errors, the listener rebuilds the source
 * once from the original URL; a second error only shows a message. The playingDirect and
 * directFailed flags carry this state between resolveStreamUrl and the listener, and the player is
 * paused, resumed and released with the activity lifecycle.
 */
package com.cyrevel

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/** In-app HLS/DASH/progressive player.
 *   1) If url is a proxy URL (/api/hls-proxy or /api/crichd-proxy) with inner url+referer -> play the inner link directly
 *   2) If direct play fails -> fall back once to the original proxy URL
 *   3) Otherwise -> play the url as-is with the given referer */
class VideoPlayerActivity : AppCompatActivity() {
    /**
     * player is nullable so the lifecycle callbacks act only after onCreate has built it, and
     * onDestroy clears it after release.
     */
    private var player: ExoPlayer? = null
    /**
     * rawUrl is kept for the fallback retry. referer is used only when the URL is not unwrapped.
     */
    private var rawUrl: String = ""
    private var referer: String = ""
    /**
     * playingDirect is true while the current source is the unwrapped inner link. directFailed is
     * set on the first direct failure, and together the two flags allow exactly one fallback.
     */
    private var playingDirect = false
    private var directFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, and an empty URL still goes on to build a source.
        rawUrl = intent.getStringExtra("url") ?: ""
        referer = intent.getStringExtra("referer") ?: ""
        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
        setContentView(root)
        val pv = StyledPlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            useController = true  // show playback controls
        }
        root.addView(pv)
        // The URL is resolved before the data source is built because the Referer header comes
        // from this result.
        val (playUrl, playRef) = resolveStreamUrl(rawUrl)
        // One factory serves both the first source and the fallback, so the fallback to rawUrl
        // also sends playRef as Referer, not the intent's referer.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            .setDefaultRequestProperties(mapOf("Referer" to playRef))
        val media = buildSource(playUrl, http)
        val p = ExoPlayer.Builder(this).build().apply {
            setMediaSource(media); prepare(); playWhenReady = true
        }
        pv.player = p; player = p
        Toast.makeText(this, if (playingDirect) "Direct play (no Worker)" else "Proxy play (Worker)", Toast.LENGTH_SHORT).show()
        // Fallback: if direct play fails, retry once through the original proxy rawUrl
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // A retry happens only when the failing source was direct and no retry has
                // happened yet. The retry clears playingDirect, so a second error goes to the else
                // branch, and a non-proxy source shows the message on its first error.
                if (playingDirect && !directFailed) {
                    directFailed = true
                    playingDirect = false
                    val fallbackMedia = buildSource(rawUrl, http)
                    // The same player is reused: setMediaSource replaces the failed item and
                    // prepare starts loading it again.
                    p.setMediaSource(fallbackMedia); p.prepare(); p.playWhenReady = true
                    Toast.makeText(this@VideoPlayerActivity, "Proxy play (Worker)", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@VideoPlayerActivity, "Could not play this stream", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    override fun onPause() { super.onPause(); player?.playWhenReady = false }
    /**
     * Resuming always sets playWhenReady back to true.
     */
    override fun onResume() { super.onResume(); player?.playWhenReady = true }

    /** If raw is a proxy URL with inner url+referer -> direct play of the inner url;
     *  otherwise play raw as-is. Returns (playUrl, playReferer). */
    private fun resolveStreamUrl(raw: String): Pair<String, String> {
        // Resetting the flag on every call keeps a non-proxy URL from inheriting a direct state.
        playingDirect = false
        val lower = raw.lowercase()
        // The match is case-insensitive and finds either path marker anywhere in the string.
        val isProxy = lower.contains("/api/hls-proxy") || lower.contains("/api/crichd-proxy")
        if (isProxy && !directFailed) {
            val inner = extractParam(raw, "url")
            val ref = extractParam(raw, "referer") ?: extractParam(raw, "ref") ?: ""
            if (inner != null && ref.isNotEmpty()) {
                playingDirect = true
                return inner to ref
            }
        }
        return raw to referer
    }

    private fun extractParam(url: String, name: String): String? {
        try {
            // getQueryParameter throws on non-hierarchical URIs such as "mailto:x", which is why
            // the exception is caught and null returned.
            return Uri.parse(url).getQueryParameter(name)
        } catch (_: Exception) { return null }
    }

    private fun buildSource(url: String, http: DefaultHttpDataSource.Factory): MediaSource {
        val item = MediaItem.fromUri(url)
        return when {
            // The type is found by substring anywhere in the URL, query included, and ".m3u8" is
            // checked before ".mpd". A proxy URL whose query holds an unencoded-dot .m3u8 link is
            // treated as HLS.
            url.contains(".m3u8") -> HlsMediaSource.Factory(http).createMediaSource(item)
            url.contains(".mpd") -> DashMediaSource.Factory(http).createMediaSource(item)
            else -> ProgressiveMediaSource.Factory(http).createMediaSource(item)
        }
    }
    /**
     * Releasing before super frees the decoder and network resources; nulling the field turns
     * later player? calls into no-ops.
     */
    override fun onDestroy() { player?.release(); player = null; super.onDestroy() }
}
