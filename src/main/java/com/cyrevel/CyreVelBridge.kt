/*
 * Connects the page's JavaScript to device features: blob and video downloads, text-to-speech,
 * printing and a native video player. The JavaScript-facing methods run on the WebView's bridge
 * thread, so UI, engine and WebView work is posted through the shared main-thread Handler. Blob
 * downloads take three calls: onBlobStart opens a session, onBlobChunk fills its slots, and the
 * last chunk triggers a background decode and a call to CyreVelDownloadService.saveBytes. Video
 * downloads resolve the page URL on a worker thread, queue the file on the main thread and report
 * back through window.__cyrevelDlResult.
 */
package com.cyrevel

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * JavaScript interface for the WebView page: file and video downloads via Android's
 * DownloadManager, text-to-speech, printing and in-app video playback.
 */
class CyreVelBridge(private val ctx: Context, private val webView: WebView) {

    /**
     * All toasts, TTS calls and WebView calls go through this handler, which keeps tts and
     * pendingSpeech confined to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // blobId -> (filename, mimeType, total, parts array indexed by chunk index)
    private data class BlobSession(val filename: String, val mimeType: String, val total: Int, val parts: MutableList<String?>)
    /**
     * Sessions are keyed by the page's id. A session lasts until its last chunk arrives or
     * onBlobError removes it, and a repeated onBlobStart with the same id replaces it and drops
     * its chunks.
     */
    private val blobSessions = ConcurrentHashMap<String, BlobSession>()

    /**
     * Lets the page detect that it is running inside the app; it always returns true.
     */
    @JavascriptInterface
    fun isApp(): Boolean = true

    // Blob-download protocol: the page sends a data: URL over in chunks. Once every chunk
    // has arrived, the base64 decode + file write run off the calling thread.
    @JavascriptInterface
    fun onBlobStart(id: String, filename: String, mimeType: String, total: Int) {
        // A zero or negative count opens no session, so any chunks sent for that id are ignored.
        if (total <= 0) return
        blobSessions[id] = BlobSession(filename, mimeType, total, MutableList(total) { null })
    }

    @JavascriptInterface
    fun onBlobChunk(id: String, index: Int, chunk: String) {
        val s = blobSessions[id] ?: return
        // Out-of-range indexes are dropped; with total 3, index 3 or -1 does nothing. A repeated
        // index overwrites the earlier chunk.
        if (index !in 0 until s.total) return
        s.parts[index] = chunk
        // Every slot is checked on each call, so the save starts only when the last missing chunk
        // arrives, in whatever order the chunks come.
        if (s.parts.any { it == null }) return
        // The session is removed before the worker starts, so later chunks for this id find no
        // session.
        blobSessions.remove(id)
        thread {
            try {
                // Parts are joined in index order, not in arrival order.
                val dataUrl = s.parts.joinToString("") { it ?: "" }
                if (!dataUrl.startsWith("data:")) {
                    main.post { Toast.makeText(ctx, "Download failed", Toast.LENGTH_SHORT).show() }
                    return@thread
                }
                // "data:x;base64,QUJD" yields "QUJD". Without the marker, the text after the first
                // comma is used, or an empty string when there is no comma.
                val b64 = if (dataUrl.contains(";base64,")) dataUrl.substringAfter(";base64,") else dataUrl.substringAfter(",", "")
                if (b64.isEmpty()) {
                    main.post { Toast.makeText(ctx, "Download failed", Toast.LENGTH_SHORT).show() }
                    return@thread
                }
                // Malformed base64 makes decode throw, which the catch below turns into a failure
                // toast.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                CyreVelDownloadService.saveBytes(ctx, s.filename, s.mimeType, bytes)
                main.post { Toast.makeText(ctx, "Downloading ${s.filename}", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                Log.w("CyreVelBridge", "blob save failed: ${e.message}")
                main.post { Toast.makeText(ctx, "Download failed: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    @JavascriptInterface
    fun onBlobError(id: String, message: String) {
        blobSessions.remove(id)
        // The page's message is cut to 100 characters, and a blank message shows just "Download
        // failed".
        main.post { Toast.makeText(ctx, "Download failed" + if (message.isNotBlank()) ": ${message.take(100)}" else "", Toast.LENGTH_LONG).show() }
    }

    // --- Text-to-speech via the device's installed TTS engine ---
    private var tts: TextToSpeech? = null
    // The latest request while the engine starts; null once it has started.
    private var pendingSpeech: Pair<String, Locale>? = null

    @JavascriptInterface
    fun speak(text: String, lang: String) {
        main.post {
            try {
                // The language is matched by prefix: "ne-NP" gives Nepali (Nepal), "hi" gives
                // Hindi (India), and anything else, including an empty string, gives US English.
                val loc = when {
                    lang.startsWith("ne") -> Locale("ne", "NP")
                    lang.startsWith("hi") -> Locale("hi", "IN")
                    else -> Locale.US
                }
                val engine = tts
                if (engine == null) {
                    // The first call stores its request and creates the engine. The init callback
                    // speaks whatever is pending at that moment, so calls made during startup
                    // replace each other rather than queue.
                    pendingSpeech = text to loc
                    tts = TextToSpeech(ctx) { status ->
                        val (latest, latestLoc) = pendingSpeech ?: return@TextToSpeech
                        pendingSpeech = null
                        if (status == TextToSpeech.SUCCESS) {
                            tts?.language = latestLoc
                            tts?.speak(latest, TextToSpeech.QUEUE_FLUSH, null, "cyrevel-tts")
                        } else shutdown() // a later call starts a new engine
                    }
                } else if (pendingSpeech != null) {
                    // Still starting: the engine speaks the latest request once it is ready.
                    pendingSpeech = text to loc
                } else {
                    // If it was already initialized, set this call's language and speak directly.
                    engine.language = loc
                    // QUEUE_FLUSH drops any utterance still playing, so each call interrupts the
                    // previous one.
                    engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cyrevel-tts")
                }
            } catch (e: Exception) {
                Log.d("CyreVel", "TTS failed: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun stopSpeak() {
        // Only playback stops; the engine stays alive for the next speak call.
        main.post { try { tts?.stop() } catch (e: Exception) {} }
    }

    /**
     * Because the release is posted, it runs after any speak calls already queued on the main
     * thread. Clearing tts makes the next speak call create a fresh engine.
     */
    fun shutdown() {
        main.post {
            try { tts?.stop(); tts?.shutdown() } catch (e: Exception) {}
            tts = null
        }
    }

    // --- Printing ---
    // Prints the current WebView page through the system print manager as a "CyreVel" job.
    @JavascriptInterface
    fun printPage() {
        main.post {
            try {
                val printManager = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
                val adapter = webView.createPrintDocumentAdapter("CyreVel")
                printManager.print("CyreVel", adapter, null)
            } catch (e: Exception) {
                Log.d("CyreVel", "Print failed: ${e.message}")
                Toast.makeText(ctx, "Print failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // --- In-app video playback ---
    @JavascriptInterface
    fun playVideo(url: String, referer: String) {
        // Runs straight on the bridge thread. NEW_TASK lets startActivity work when ctx is not an
        // Activity.
        val i = Intent(ctx, VideoPlayerActivity::class.java).apply {
            putExtra("url", url)
            putExtra("referer", referer)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }

    // --- Video downloads via DownloadManager ---
    @JavascriptInterface
    fun downloadVideo(pageUrl: String, title: String) {
        thread {
            try {
                // A null result means no media URL was found, which is reported as 'on-device
                // resolve failed'.
                val media = VideoResolver.resolve(pageUrl)
                main.post {
                    if (media != null) {
                        val ok = enqueueDownload(media, title)
                        // The page is notified only if it defines window.__cyrevelDlResult, and it
                        // receives the quoted page URL, the success flag and a status string.
                        webView.evaluateJavascript(
                            "window.__cyrevelDlResult && window.__cyrevelDlResult(${jsonStr(pageUrl)}, $ok, '${if (ok) "on-device" else "error"}')",
                            null
                        )
                    } else {
                        webView.evaluateJavascript(
                            "window.__cyrevelDlResult && window.__cyrevelDlResult(${jsonStr(pageUrl)}, false, 'on-device resolve failed')",
                            null
                        )
                    }
                }
            } catch (e: Exception) {
                main.post {
                    webView.evaluateJavascript(
                        "window.__cyrevelDlResult && window.__cyrevelDlResult(${jsonStr(pageUrl)}, false, 'error')",
                        null
                    )
                }
            }
        }
    }

    /**
     * Builds a single-quoted JavaScript literal, e.g. a'b\c becomes 'a\'b\\c'. Backslashes must be
     * escaped first, or the backslashes added for quotes would be doubled.
     */
    private fun jsonStr(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"

    private fun enqueueDownload(url: String, title: String): Boolean {
        // Disallowed characters become underscores, e.g. "My: Clip?" becomes "My_ Clip_". A blank
        // title falls back to "cyrevel-video".
        val safeTitle = title.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "cyrevel-video" }
        // The extension is found by a substring anywhere in the URL, checked in this order, with
        // .mp4 as the default.
        val ext = when {
            url.contains(".mp4") -> ".mp4"
            url.contains(".webm") -> ".webm"
            url.contains(".mp3") -> ".mp3"
            else -> ".mp4"
        }
        // The check ignores case, so "clip.MP4" is not renamed to "clip.MP4.mp4".
        val fileName = if (safeTitle.endsWith(ext, true)) safeTitle else safeTitle + ext

        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        return try {
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Enqueueing only queues the request, so true means the download was accepted, not
            // that it finished.
            dm.enqueue(req)
            Toast.makeText(ctx, "Downloading $fileName", Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            Toast.makeText(ctx, "Download failed: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
