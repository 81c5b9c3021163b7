package com.cyrevel

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Log
import android.webkit.CookieManager
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

/**
 * CyreVel Downloader — foreground download service.
 *
 * Runs as a FOREGROUND service while any download is in progress so the
 * system doesn't freeze / kill it when the app is backgrounded. Streams straight
 * to public storage (MediaStore on API29+, a real file otherwise), with
 * progress, Cancel and Retry notifications. If the service cannot go
 * foreground, the url is handed to Android's system DownloadManager instead.
 *
 * Public helpers:
 *   - [start]      — download by URL
 *   - [saveBytes]  — save raw bytes you already have
 *
 * Both post a finished notification with thumbnail preview + tap-to-open.
 */
class CyreVelDownloadService : Service() {

    /**
     * Open connection per download id, registered after connect() and removed when the stream ends
     * or the download finishes.
     */
    private val activeConns = ConcurrentHashMap<Int, HttpURLConnection>()
    /**
     * Cancel flags per download id, set on the main thread and polled by the worker thread;
     * finishService() removes the entry.
     */
    private val cancelled = ConcurrentHashMap<Int, Boolean>()
    /** Number of downloads currently running — stay foreground while > 0. */
    private val activeDownloads = AtomicInteger(0)

    /**
     * Every path returns START_NOT_STICKY, so the system never restarts the service with a null
     * intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createChannels(this, nm)

        // Cancel action posted from the progress notification.
        if (intent?.action == ACTION_CANCEL) {
            // -1 means the extra is missing; real ids start at 1.
            val cid = intent.getIntExtra(EXTRA_ID, -1)
            if (cid >= 0) {
                cancelled[cid] = true
                // Disconnecting makes a blocked read throw on the worker thread, which sees the
                // flag and ends as cancelled rather than failed.
                try { activeConns.remove(cid)?.disconnect() } catch (_: Exception) {}
                // The progress notification is removed at once; progressNotif() checks the flag
                // and does not re-post it.
                try { nm.cancel(PROGRESS_BASE + cid) } catch (_: Exception) {}
            }
            return START_NOT_STICKY
        }

        // A null intent or any other action is ignored.
        if (intent?.action != ACTION_DOWNLOAD) return START_NOT_STICKY

        // Only url and filename are required; the other extras default to empty, which later means
        // "not supplied".
        val url = intent.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
        val filename = intent.getStringExtra(EXTRA_FILENAME) ?: return START_NOT_STICKY
        val mimeType = intent.getStringExtra(EXTRA_MIMETYPE) ?: ""
        val referer = intent.getStringExtra(EXTRA_REFERER) ?: ""
        val cookies = intent.getStringExtra(EXTRA_COOKIES) ?: ""
        val ua = intent.getStringExtra(EXTRA_UA) ?: ""

        // One counter serves this and saveBytes. Example: id 5 gives progress 71005, done 72005,
        // fail 73005.
        val id = nextId.getAndIncrement()
        val progressId = PROGRESS_BASE + id
        val doneId = DONE_BASE + id
        val failId = FAIL_BASE + id

        // ── Foreground keep-alive ──────────────────────────────────────────
        // Promote to a foreground service so the OS keeps our process +
        // network alive even after the user swipes the app away.
        activeDownloads.incrementAndGet()
        // The counter is raised before startForeground so the fallback path below can undo it with
        // a matching decrement.
        try {
            val fgBuilder = NotificationCompat.Builder(this, FG_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                .setContentTitle("Downloading")
                .setContentText("CyreVel")
                .setOngoing(true)
            logoBitmap(this)?.let { fgBuilder.setLargeIcon(it) }
            // After startForegroundService the service must call startForeground promptly. Every
            // download reuses FG_ID, so there is one keep-alive notification however many
            // downloads run.
            startForeground(FG_ID, fgBuilder.build())
        } catch (e: Exception) {
            Log.w(TAG, "startForeground failed, falling back to DownloadManager: ${e.message}")
            // If the OS refuses foreground, fall back to system DM so
            // the file still gets saved.
            fallbackToDownloadManager(url, filename, mimeType, ua)
            // Stops only if no other download is still running.
            if (activeDownloads.decrementAndGet() <= 0) stopSelf()
            return START_NOT_STICKY
        }

        // Progress notification (shown even before bytes arrive).
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify_logo_transparent)
            .setContentTitle("Downloading $filename")
            .setContentText("CyreVel")
            .setOngoing(true)
            .setProgress(100, 0, false)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Cancel", cancelIntent(id)
            )
        logoBitmap(this)?.let { b.setLargeIcon(it) }
        // Separate id from FG_ID, so each download has its own progress bar beside the shared
        // keep-alive notification.
        nm.notify(progressId, b.build())

        // Network I/O runs off the main thread, with one thread per download.
        thread {
            doDownload(
                url, filename, mimeType, referer, cookies, ua,
                id, progressId, doneId, failId
            )
        }
        return START_NOT_STICKY
    }

    private fun cancelIntent(id: Int): PendingIntent {
        val i = Intent(this, CyreVelDownloadService::class.java).apply {
            action = ACTION_CANCEL
            putExtra(EXTRA_ID, id)
        }
        // Using the download id as request code keeps each Cancel PendingIntent distinct. A shared
        // code with FLAG_UPDATE_CURRENT would overwrite the id extra of another download.
        return PendingIntent.getService(this, id, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Hand the url + user agent to Android's system DownloadManager as a fallback. */
    private fun fallbackToDownloadManager(
        url: String, filename: String, mimeType: String, ua: String
    ) {
        try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(filename)
                .setMimeType(mimeType.ifBlank { "application/octet-stream" })
            // Only the user agent is passed on; referer and cookies are not given to
            // DownloadManager.
            if (ua.isNotBlank()) req.addRequestHeader("User-Agent", ua)
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // DownloadManager rejects non-http(s) urls by throwing; the catch only logs it.
            dm.enqueue(req)
        } catch (e: Exception) {
            Log.w(TAG, "DownloadManager fallback failed: ${e.message}")
        }
    }

    private fun doDownload(
        url: String, filename: String, mimeType: String, referer: String,
        cookies: String, ua: String,
        id: Int, progressId: Int, doneId: Int, failId: Int
    ) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Example: "clip.mp4" gives baseName "clip". For ".env" the part before the dot is blank,
        // so baseName stays ".env".
        val displayName = sanitize(filename)
        val kind = kindOf(displayName, mimeType)
        val actualMime = mimeFor(displayName, mimeType)
        val baseName = displayName.substringBeforeLast('.').ifBlank { displayName }

        // The retry carries the raw filename and mime, so a retry runs the same sanitize/kind/mime
        // steps again.
        val retryIntent = Intent(this, CyreVelDownloadService::class.java).apply {
            action = ACTION_DOWNLOAD
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_FILENAME, filename)
            putExtra(EXTRA_MIMETYPE, mimeType)
            putExtra(EXTRA_REFERER, referer)
            putExtra(EXTRA_COOKIES, cookies)
            putExtra(EXTRA_UA, ua)
        }

        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                // Connect times out after 15 s; the 60 s read timeout applies to each read, not to
                // the whole transfer.
                connectTimeout = 15000
                readTimeout = 60000
                // Use the caller's UA if supplied, otherwise a Chrome UA.
                setRequestProperty(
                    "User-Agent",
                    if (ua.isNotBlank()) ua
                    else "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                )
                if (referer.isNotBlank()) setRequestProperty("Referer", referer)
                // Forward the caller's cookies, or the WebView's cookies for this url.
                val cookieStr = cookies.ifBlank {
                    // A missing WebView or an exception gives no Cookie header rather than a
                    // failed download.
                    try { CookieManager.getInstance().getCookie(url) } catch (_: Exception) { null } ?: ""
                }
                if (cookieStr.isNotBlank()) setRequestProperty("Cookie", cookieStr)
            }
            // A Cancel arriving during connect finds no connection to disconnect, so the flag is
            // checked right after.
            conn.connect()
            // Stash the connection so Cancel can disconnect() mid-stream.
            activeConns[id] = conn

            if (cancelled[id] == true) {
                finishCancelled(nm, id, progressId, doneId, baseName); return
            }

            val code = conn.responseCode
            val ctype = (conn.contentType ?: "").lowercase(Locale.ROOT)
            val expectsHtml = displayName.endsWith(".html", true) ||
                displayName.endsWith(".htm", true)
            val gotHtml = ctype.contains("text/html")
            // A 2xx reply with text/html for a name that isn't .html/.htm counts as a failure, so
            // an HTML error or login page is not saved under the requested name.
            if (code !in 200..299 || (gotHtml && !expectsHtml)) {
                failDownload(
                    nm, id, progressId, doneId, failId, baseName,
                    "HTTP $code" + if (gotHtml && !expectsHtml)
                        " (blocked or expired link)" else "",
                    retryIntent
                )
                return
            }

            // -1 when the server sends no length; progress updates are then skipped.
            val total = conn.contentLengthLong

            // Create the output entry in public storage, then stream into it.
            val uri = createMediaStoreEntry(displayName, actualMime, kind)
            try {
                val stream = contentResolver.openOutputStream(uri)
                if (stream == null) {
                    // Removes the just-created entry so no empty file remains.
                    contentResolver.delete(uri, null, null)
                    failDownload(nm, id, progressId, doneId, failId, baseName, "could not write file", retryIntent)
                    return
                }
                stream.use { out ->
                    val buf = ByteArray(8192)
                    val ins = conn.inputStream
                    var read: Int
                    var done = 0L
                    var lastPct = -1
                    while (ins.read(buf).also { read = it } != -1) {
                        // Breaking here leaves a partial file, which the check after the loop
                        // deletes.
                        if (cancelled[id] == true) break
                        out.write(buf, 0, read)
                        done += read
                        if (total > 0) {
                            // Long arithmetic avoids overflow on large files. Example: 3,000,000
                            // of 10,000,000 bytes gives 30.
                            val pct = (done * 100 / total).toInt()
                            // With lastPct starting at -1, the first update comes at 4% and later
                            // ones are at least 5 points apart, which limits notify() calls.
                            if (pct != lastPct && pct - lastPct >= 5) {
                                progressNotif(nm, progressId, baseName, pct, id)
                                lastPct = pct
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The partial entry is removed, whether Cancel disconnected the stream or a real
                // error ended it.
                try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                // A read that throws because Cancel disconnected the stream is reported as
                // cancelled, not as a failure.
                if (cancelled[id] == true) {
                    finishCancelled(nm, id, progressId, doneId, baseName); return
                }
                // On a real error the rethrow lets the outer catch post the failure.
                throw e
            } finally {
                // Runs on the early returns as well, so the connection is always released.
                activeConns.remove(id)
                try { conn.disconnect() } catch (_: Exception) {}
            }

            // Reached when the loop broke on Cancel.
            if (cancelled[id] == true) {
                try { contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                finishCancelled(nm, id, progressId, doneId, baseName); return
            }

            // Clear "is_pending" so other apps can see the file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // insertMedia created the entry with IS_PENDING=1. On a FileProvider uri from
                    // the file fallbacks this update fails and is ignored.
                    val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    contentResolver.update(uri, cv, null, null)
                } catch (_: Exception) {}
            }

            // Swap progress bar for the finished notification with a preview.
            try { nm.cancel(progressId) } catch (_: Exception) {}
            // A failed thumbnail gives null, and the logo is used instead.
            val thumb = try { thumbnailFor(this, uri, kind) } catch (_: Exception) { null }
            try {
                // If the rich notification cannot be built or posted, a plain one goes out under
                // the same doneId; the file is already saved.
                nm.notify(doneId, doneNotification(this, baseName, thumb, uri, nm).build())
            } catch (nerr: Exception) {
                Log.w(TAG, "done notification failed (file saved): ${nerr.message}")
                try {
                    val b2 = NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                        .setContentTitle(baseName).setContentText("Download complete \u2022 v38")
                        .setAutoCancel(true)
                    nm.notify(doneId, b2.build())
                } catch (_: Exception) {}
            }
            // Exactly one finishService per download keeps activeDownloads balanced.
            finishService(nm, id)

        } catch (e: Exception) {
            // Reached on errors from connect, responseCode, entry creation, or an error rethrown
            // by the stream block. finishService, reached on both paths below, releases a
            // connection still registered.
            // A Cancel that disconnected before streaming began surfaces here.
            if (cancelled[id] == true) {
                finishCancelled(nm, id, progressId, doneId, baseName); return
            }
            Log.w(TAG, "Download failed: ${e.message}", e)
            failDownload(nm, id, progressId, doneId, failId, baseName, e.message ?: "unknown error", retryIntent)
        }
    }

    /**
     * Cancel ends with no done or fail notification, only the progress bar removed.
     */
    private fun finishCancelled(
        nm: NotificationManager, id: Int, progressId: Int, doneId: Int, baseName: String
    ) {
        try { nm.cancel(progressId) } catch (_: Exception) {}
        finishService(nm, id)
    }

    private fun progressNotif(
        nm: NotificationManager, progressId: Int, baseName: String, pct: Int, id: Int
    ) {
        // Stops a late update from bringing back a notification that Cancel removed.
        if (cancelled[id] == true) return
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify_logo_transparent)
            .setContentTitle("Downloading $baseName")
            .setContentText("CyreVel")
            .setOngoing(true).setProgress(100, pct, false)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelIntent(id))
        logoBitmap(this)?.let { b.setLargeIcon(it) }
        nm.notify(progressId, b.build())
    }

    /**
     * The message is cut to 120 characters; a blank message shows as "unknown error".
     */
    private fun failDownload(
        nm: NotificationManager, id: Int, progressId: Int, doneId: Int, failId: Int,
        baseName: String, msg: String, retryIntent: Intent?
    ) {
        try {
            nm.cancel(progressId)
            val fb = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Download Failed")
                .setContentText(baseName)
                .setStyle(NotificationCompat.BigTextStyle().bigText("$baseName\n${msg.take(120).ifBlank { "unknown error" }}"))
                .setAutoCancel(true)
            if (retryIntent != null) {
                // The request code comes from the url hash, so failures of the same url share one
                // Retry PendingIntent, and FLAG_UPDATE_CURRENT keeps the latest extras. A retry
                // starts a new download with a new id.
                val rp = PendingIntent.getService(
                    this, retryIntent.getStringExtra(EXTRA_URL)?.hashCode() ?: 0,
                    retryIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                fb.addAction(android.R.drawable.stat_sys_upload_done, "Retry", rp)
            }
            nm.notify(failId, fb.build())
        } catch (_: Exception) {}
        // Runs even if posting the failure notification threw.
        finishService(nm, id)
    }

    /**
     * Clean up bookkeeping and release a connection still registered; stop the foreground service
     * once the last download ends.
     */
    private fun finishService(nm: NotificationManager, id: Int) {
        cancelled.remove(id)
        try { activeConns.remove(id)?.disconnect() } catch (_: Exception) {}
        // Each download that reached startForeground decrements once, so the service stops only
        // after the last running download.
        if (activeDownloads.decrementAndGet() <= 0) {
            // Leave foreground and stop on the main thread, unless a download started meanwhile.
            Handler(Looper.getMainLooper()).post {
                if (activeDownloads.get() > 0) return@post
                // true also removes the keep-alive notification.
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * Create the output entry for the download stream and return its uri:
     * a MediaStore entry on API 29+, otherwise (or if MediaStore refuses) a
     * real file exposed through FileProvider.
     */
    @Throws(Exception::class)
    private fun createMediaStoreEntry(
        displayName: String,
        mimeType: String,
        kind: Kind
    ): Uri {
        val SUBDIR = "CyreVel"
        // Write to the top-level public folder for the media type and put
        // the file in its CyreVel/ sub-folder.
        val out: Uri
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val (collection, relPath) = when (kind) {
                    Kind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_PICTURES}/$SUBDIR"
                    Kind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MOVIES}/$SUBDIR"
                    Kind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MUSIC}/$SUBDIR"
                    Kind.OTHER -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_DOWNLOADS}/$SUBDIR"
                }
                // Try the media folder. If MediaStore refuses it, retry the
                // same collection without a folder, then a direct file
                // write, then app-private storage.
                var entry = insertMedia(this, collection, displayName, mimeType, relPath)
                // A null result means MediaStore refused the insert, for example because of the
                // RELATIVE_PATH.
                if (entry == null) {
                    Log.w(TAG, "insert with folder failed, retrying default location")
                    entry = insertMedia(this, collection, displayName, mimeType, null)
                }
                if (entry == null) {
                    Log.w(TAG, "MediaStore insert failed, trying direct file write")
                    // With null bytes this only creates an empty file. The returned FileProvider
                    // uri is what the download stream opens for writing.
                    entry = writeDirectFile(this, kind, displayName, mimeType, null)
                    if (entry == null) {
                        Log.w(TAG, "direct file write failed, trying app-private folder")
                        entry = writeAppPrivateFile(this, kind, displayName, mimeType, null)
                    }
                    // Propagates to doDownload's outer catch, which posts the failure
                    // notification.
                    if (entry == null) throw Exception("could not create file (storage unavailable)")
                }
                out = entry
            } else {
                // Below API 29: create a real file in the public media folder,
                // else in app-private external storage.
                var f = writeDirectFile(this, kind, displayName, mimeType, null)
                if (f == null) f = writeAppPrivateFile(this, kind, displayName, mimeType, null)
                if (f == null) throw Exception("could not create file (no storage permission?)")
                out = f
            }
        } catch (e: Exception) {
            // Logged here and rethrown to the caller.
            Log.w(TAG, "create entry failed: ${e.message}")
            throw e
        }
        return out
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ══════════════════════════════════════════════════════════════════════
    // Static helpers.
    // ══════════════════════════════════════════════════════════════════════

    companion object {
        const val ACTION_DOWNLOAD = "com.cyrevel.action.DOWNLOAD"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_FILENAME = "extra_filename"
        const val EXTRA_MIMETYPE = "extra_mimetype"
        const val EXTRA_REFERER = "extra_referer"
        const val EXTRA_COOKIES = "extra_cookies"
        const val EXTRA_UA = "extra_ua"

        private const val CHANNEL_ID = "cyrevel_downloads"
        // Notification ids: progress uses a per-download id; done/fail use
        // distinct offsets so they never collide and can be updated in place.
        private const val PROGRESS_BASE = 71000
        private const val DONE_BASE = 72000
        private const val FAIL_BASE = 73000
        const val TAG = "CyreVelDL"

        // ── Foreground keep-alive ───────────────────────────────────────
        // Promote to a foreground service while any download runs so the
        // system doesn't freeze/kill the process when the app goes to
        // background. Dedicated channel + notification id so we can
        // startForeground() / stopForeground() cleanly.
        private const val FG_CHANNEL_ID = "cyrevel_download_fg"
        /**
         * Single keep-alive notification id shared by all downloads.
         */
        private const val FG_ID = 7001

        // ── Cancel support ──────────────────────────────────────────────
        // The progress notification offers a "Cancel" action. We track
        // active connections so Cancel can disconnect() mid-stream, and a
        // flag so the output file gets cleaned up.
        const val ACTION_CANCEL = "com.cyrevel.action.CANCEL"
        const val EXTRA_ID = "extra_id"

        // Ensures each download gets its own notification id
        private val nextId = AtomicInteger(1)

        /**
         * Picks both the MediaStore collection and the public folder.
         */
        enum class Kind { IMAGE, VIDEO, AUDIO, OTHER }

        /**
         * The service does the network work; the caller only builds the intent.
         */
        fun start(
            context: Context,
            url: String,
            filename: String,
            mimeType: String,
            referer: String = "",
            cookies: String = "",
            userAgent: String = ""
        ) {
            val i = Intent(context, CyreVelDownloadService::class.java).apply {
                action = ACTION_DOWNLOAD
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_FILENAME, filename)
                putExtra(EXTRA_MIMETYPE, mimeType)
                putExtra(EXTRA_REFERER, referer)
                putExtra(EXTRA_COOKIES, cookies)
                putExtra(EXTRA_UA, userAgent)
            }
            // startForegroundService keeps the process alive in background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O+ the service must enter the foreground soon after this; onStartCommand does
                // so for every ACTION_DOWNLOAD.
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        }

        /**
         * Save bytes you already have to public storage on a background
         * thread, then post a "Download complete" (or "Download Failed")
         * notification.
         */
        fun saveBytes(
            context: Context,
            filename: String,
            mimeType: String,
            bytes: ByteArray
        ) {
            // Runs on a plain thread outside the service, with no foreground keep-alive.
            thread {
                val appCtx = context.applicationContext
                val kind = kindOf(filename, mimeType)
                val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                createChannels(appCtx, nm)
                // Draws from the same counter as start(), so its ids never equal those of running
                // downloads.
                val doneId = DONE_BASE + nextId.getAndIncrement()
                val base = filename.substringBeforeLast('.').ifBlank { filename }
                // Any storage failure becomes a "Download Failed" notification, and the thread
                // ends.
                val uri = try {
                    saveToMediaStore(appCtx, filename, mimeType, kind, bytes)
                } catch (e: Exception) {
                    Log.w(TAG, "saveBytes failed: ${e.message}")
                    val failId = FAIL_BASE + nextId.getAndIncrement()
                    val b2 = NotificationCompat.Builder(appCtx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                        .setContentTitle("Download Failed")
                        .setContentText(base)
                        .setStyle(NotificationCompat.BigTextStyle().bigText("$base\n${(e.message ?: "unknown error").take(120)}"))
                        .setAutoCancel(true)
                    nm.notify(failId, b2.build())
                    return@thread
                }
                if (uri != null) {
                    // Thumbnails are best-effort only; the saved file is the
                    // important part.
                    var thumb: Bitmap? = null
                    // Passing the bytes lets an image thumbnail decode without reading the saved
                    // file back.
                    try { thumb = thumbnailFor(appCtx, uri, kind, bytes) } catch (_: Exception) {}
                    try {
                        val builder = doneNotification(appCtx, base, thumb, uri, nm)
                        nm.notify(doneId, builder.build())
                    } catch (ne: Exception) {
                        Log.w(TAG, "done notification failed (file saved): ${ne.message}")
                        // Fallback: plain small notification, no preview.
                        try {
                            val b2 = NotificationCompat.Builder(appCtx, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                                .setContentTitle(base)
                                .setContentText("Download complete \u2022 v38")
                                .setAutoCancel(true)
                            logoBitmap(appCtx)?.let { b2.setLargeIcon(it) }
                            nm.notify(doneId, b2.build())
                        } catch (_: Exception) {}
                    }
                } else {
                    val b2 = NotificationCompat.Builder(appCtx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                        .setContentTitle("Download Failed")
                        .setContentText(base)
                        .setAutoCancel(true)
                    nm.notify(FAIL_BASE + nextId.getAndIncrement(), b2.build())
                }
            }
        }

        /**
         * The MIME prefix or extension is checked in the order image, video, audio, and the first
         * match wins. Example: ("song.ogg", "") gives AUDIO; ("x.mp4", "image/png") gives IMAGE.
         */
        fun kindOf(filename: String, mimeType: String): Kind {
            val mt = mimeType.lowercase(Locale.ROOT)
            val name = filename.lowercase(Locale.ROOT)
            return when {
                mt.startsWith("image/") || name.matches(Regex(".*\\.(png|jpe?g|webp|gif|bmp|svg|ico|avif|heic|heif)$")) -> Kind.IMAGE
                mt.startsWith("video/") || name.matches(Regex(".*\\.(mp4|webm|mkv|mov|avi|3gp|flv|m4v)$")) -> Kind.VIDEO
                mt.startsWith("audio/") || name.matches(Regex(".*\\.(mp3|m4a|aac|wav|opus|ogg|flac)$")) -> Kind.AUDIO
                else -> Kind.OTHER
            }
        }

        fun mimeFor(filename: String, mimeType: String): String {
            // A blank or generic octet-stream type gives way to the extension. Example: ("a.pdf",
            // "application/octet-stream") gives application/pdf; unknown extensions stay
            // octet-stream.
            if (mimeType.isNotBlank() && mimeType != "application/octet-stream") return mimeType
            val n = filename.lowercase(Locale.ROOT)
            return when {
                n.endsWith(".pdf") -> "application/pdf"
                n.endsWith(".html") || n.endsWith(".htm") -> "text/html"
                n.endsWith(".png") -> "image/png"
                n.endsWith(".jpg") || n.endsWith(".jpeg") -> "image/jpeg"
                n.endsWith(".webp") -> "image/webp"
                n.endsWith(".gif") -> "image/gif"
                n.endsWith(".svg") -> "image/svg+xml"
                n.endsWith(".mp4") -> "video/mp4"
                n.endsWith(".webm") -> "video/webm"
                n.endsWith(".mp3") -> "audio/mpeg"
                n.endsWith(".m4a") -> "audio/mp4"
                n.endsWith(".wav") -> "audio/wav"
                n.endsWith(".txt") -> "text/plain"
                n.endsWith(".json") -> "application/json"
                n.endsWith(".csv") -> "text/csv"
                n.endsWith(".zip") -> "application/zip"
                n.endsWith(".apk") -> "application/vnd.android.package-archive"
                else -> "application/octet-stream"
            }
        }

        /**
         * Uses API 29 columns and is only called on Q+. IS_PENDING=1 hides the entry until the
         * writer clears it. Returns null on exception or when the insert yields no uri.
         */
        private fun insertMedia(
            context: Context, collection: Uri, name: String, mime: String, path: String?
        ): Uri? {
            return try {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    if (path != null) put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                context.contentResolver.insert(collection, cv)
            } catch (e: Exception) {
                Log.w(TAG, "MediaStore insert failed: ${e.message}")
                null
            }
        }

        /**
         * Write a real file directly into the public media folder for [kind]
         * (under CyreVel/) and return a FileProvider content:// uri. If
         * [bytes] is null, only creates the empty file so the caller can
         * stream into it later.
         */
        private fun writeDirectFile(
            context: Context, kind: Kind, name: String, mime: String, bytes: ByteArray?
        ): Uri? {
            return try {
                // Existing files with the same name are overwritten when bytes are given.
                val base = Environment.getExternalStoragePublicDirectory(
                    when (kind) {
                        Kind.IMAGE -> Environment.DIRECTORY_PICTURES
                        Kind.VIDEO -> Environment.DIRECTORY_MOVIES
                        Kind.AUDIO -> Environment.DIRECTORY_MUSIC
                        Kind.OTHER -> Environment.DIRECTORY_DOWNLOADS
                    }
                )
                val dir = File(base, "CyreVel")
                if (!dir.exists()) { if (!dir.mkdirs()) return null }
                val file = File(dir, name)
                if (bytes != null) {
                    file.outputStream().use { it.write(bytes) }
                } else if (!file.exists()) {
                    file.createNewFile()
                }
                // Make it visible in Files/Gallery immediately.
                MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                // The authority must match the app's "<package>.fileprovider" provider. A path the
                // provider doesn't cover throws, which returns null here.
                FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider", file
                )
            } catch (e: Exception) {
                Log.w(TAG, "direct file write failed: ${e.message}")
                null
            }
        }

        /**
         * Last-resort: write into the app-private external files dir. No
         * permission needed. Not visible in Files, but the user still gets
         * a file (e.g. when public storage is read-only).
         */
        private fun writeAppPrivateFile(
            context: Context, kind: Kind, name: String, mime: String, bytes: ByteArray?
        ): Uri? {
            return try {
                val dirType = when (kind) {
                    Kind.IMAGE -> Environment.DIRECTORY_PICTURES
                    Kind.VIDEO -> Environment.DIRECTORY_MOVIES
                    Kind.AUDIO -> Environment.DIRECTORY_MUSIC
                    Kind.OTHER -> Environment.DIRECTORY_DOWNLOADS
                }
                // The folder layout matches writeDirectFile, but inside app-specific storage.
                val dir = File(context.getExternalFilesDir(dirType), "CyreVel")
                if (!dir.exists()) { if (!dir.mkdirs()) return null }
                val file = File(dir, name)
                if (bytes != null) {
                    file.outputStream().use { it.write(bytes) }
                } else if (!file.exists()) {
                    file.createNewFile()
                }
                FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider", file
                )
            } catch (e: Exception) {
                Log.w(TAG, "app-private write failed: ${e.message}")
                null
            }
        }

        /**
         * Returns a writable, filled uri or throws.
         */
        @Throws(Exception::class)
        fun saveToMediaStore(
            context: Context, filename: String, mimeType: String, kind: Kind, bytes: ByteArray
        ): Uri? {
            val actualMime = mimeFor(filename, mimeType)
            val name = sanitize(filename)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val (collection, relPath) = when (kind) {
                        Kind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_PICTURES}/CyreVel"
                        Kind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MOVIES}/CyreVel"
                        Kind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_MUSIC}/CyreVel"
                        Kind.OTHER -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to "${Environment.DIRECTORY_DOWNLOADS}/CyreVel"
                    }
                    // Insert with folder; if that fails, insert plain (default folder).
                    var uri = insertMedia(context, collection, name, actualMime, relPath)
                    if (uri == null) {
                        Log.w(TAG, "insert with folder failed, retrying default location")
                        uri = insertMedia(context, collection, name, actualMime, null)
                    }
                    // Still null? Write a real file directly into public
                    // storage, then app-private storage, and hand back a
                    // FileProvider uri.
                    if (uri == null) {
                        Log.w(TAG, "MediaStore insert failed, trying direct file write")
                        val f = writeDirectFile(context, kind, name, actualMime, bytes)
                        if (f != null) return f
                        Log.w(TAG, "direct file write failed, trying app-private folder")
                        val f2 = writeAppPrivateFile(context, kind, name, actualMime, bytes)
                        if (f2 != null) return f2
                        throw Exception("could not create file (storage unavailable)")
                    }
                    // If the stream cannot be opened, the empty pending entry is removed before
                    // failing.
                    val out = context.contentResolver.openOutputStream(uri)
                        ?: run {
                            try { context.contentResolver.delete(uri, null, null) } catch (_: Exception) {}
                            throw Exception("could not write file")
                        }
                    // The whole array is written in one call.
                    out.use { it.write(bytes) }
                    // Done only after the write succeeds, so readers never see a half-written
                    // file.
                    try {
                        val cv = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                        context.contentResolver.update(uri, cv, null, null)
                    } catch (_: Exception) {}
                    return uri
                } else {
                    // API < 29: write a real file directly in public storage.
                    val f = writeDirectFile(context, kind, name, actualMime, bytes)
                    if (f != null) return f
                    val f2 = writeAppPrivateFile(context, kind, name, actualMime, bytes)
                    if (f2 != null) return f2
                    throw Exception("could not create file (no storage permission?)")
                }
            } catch (e: Exception) {
                Log.w(TAG, "save failed: ${e.message}")
                throw e
            }
        }

        fun sanitize(name: String): String {
            // Replace characters not allowed in file names; cap the base name
            // at 80 and the extension at 12 characters.
            val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            // A dot at index 0 is not treated as an extension. Example: ".env" stays ".env", and
            // "a/b:c.pdf" becomes "a_b_c.pdf".
            val dot = cleaned.lastIndexOf('.')
            if (dot > 0) {
                val base = cleaned.substring(0, dot).take(80)
                // The extension keeps its dot, so 12 means the dot plus 11 characters.
                val ext = cleaned.substring(dot).take(12)
                return base + ext
            }
            // A blank name falls back to "cyrevel-download".
            return cleaned.take(80).ifBlank { "cyrevel-download" }
        }

        /**
         * Build a thumbnail preview for the notification. For images we decode
         * the given bytes or the saved content; for videos we call
         * MediaMetadataRetriever; otherwise null (the app logo is used as
         * largeIcon fallback).
         */
        fun thumbnailFor(context: Context, uri: Uri, kind: Kind, bytes: ByteArray? = null): Bitmap? {
            return try {
                when (kind) {
                    Kind.IMAGE -> {
                        // Without bytes, the saved image is read fully into memory before
                        // sampling.
                        val b = bytes ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        if (b != null) decodeSampled(b, 1024) else null
                    }
                    Kind.VIDEO -> {
                        val mmr = MediaMetadataRetriever()
                        try {
                            mmr.setDataSource(context, uri)
                            // Example scale: a 1920x1080 frame becomes 1024x576.
                            val frame = mmr.getFrameAtTime(1_000_000L) // ~1s in microseconds
                            frame?.let { bitmap ->
                                if (bitmap.width > 1024) {
                                    val h = (bitmap.height * (1024f / bitmap.width)).toInt()
                                    Bitmap.createScaledBitmap(bitmap, 1024, h, true)
                                } else bitmap
                            }
                        } finally {
                            try { mmr.release() } catch (_: Exception) {}
                        }
                    }
                    else -> null
                }
            } catch (e: Exception) {
                Log.w(TAG, "thumbnail failed: ${e.message}")
                null
            }
        }

        private fun decodeSampled(bytes: ByteArray, maxSide: Int): Bitmap? {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Power-of-two sample. Example: 4000x3000 with maxSide 1024 gives sample 4, i.e.
            // 1000x750. If the bounds decode fails, the sizes stay non-positive and sample stays
            // 1.
            while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide) {
                sample *= 2
            }
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2)
        }

        fun createChannels(context: Context, nm: NotificationManager) {
            // Notification channels exist only on O+.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            // Dedicated low-importance channel for the foreground keep-alive
            // notification so it doesn't make a sound every start.
            if (nm.getNotificationChannel(FG_CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        FG_CHANNEL_ID,
                        "CyreVel Downloads",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Downloads",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "CyreVel file downloads"
                }
                nm.createNotificationChannel(ch)
            }
        }

        /**
         * Load the non-transparent notification logo ("ic_notify_logo"),
         * or null on failure. Used as the largeIcon.
         */
        fun logoBitmap(context: Context): Bitmap? {
            try {
                // decodeResource returns null rather than throwing for drawables it cannot decode
                // as a bitmap.
                return BitmapFactory.decodeResource(
                    context.resources, R.drawable.ic_notify_logo
                )
            } catch (e: Exception) {
                Log.w(TAG, "logo decode failed: ${e.message}")
                return null
            }
        }

        /**
         * Custom notification content view — shows the `ic_notify_logo`
         * bitmap, title + subtitle, and the current time.
         */
        fun doneView(context: Context, title: String, text: String): RemoteViews {
            // Formatted with the user's 12/24-hour setting when the notification is built.
            val timeText = "\u2022 " + DateFormat.getTimeFormat(context).format(Date())
            return RemoteViews(context.packageName, R.layout.notification_download).apply {
                setTextViewText(R.id.dl_title, title)
                setTextViewText(R.id.dl_text, text)
                setTextViewText(R.id.dl_time, timeText)
                logoBitmap(context)?.let { setImageViewBitmap(R.id.dl_logo, it) }
            }
        }

        fun doneNotification(
            context: Context, displayName: String, thumb: Bitmap?, uri: Uri,
            nm: NotificationManager
        ): NotificationCompat.Builder {
            val b = NotificationCompat.Builder(context, CHANNEL_ID)
                // Monochrome icon for the status bar; the full-colour logo
                // appears in the notification body.
                .setSmallIcon(R.drawable.ic_notify_logo_transparent)
                .setContentTitle(displayName)
                .setContentText("Download complete \u2022 v38")
                .setAutoCancel(true)
            if (thumb != null) {
                b.setLargeIcon(thumb)
            } else {
                logoBitmap(context)?.let { b.setLargeIcon(it) }
            }
            // Custom compact and expanded views: logo, title, text and time.
            try {
                // Custom views replace the standard layout; if they throw, the builder keeps the
                // standard one.
                b.setCustomContentView(doneView(context, displayName, "Download complete \u2022 v38"))
                b.setCustomBigContentView(doneView(context, displayName, "Download complete \u2022 v38"))
            } catch (e: Exception) {
                Log.w(TAG, "done custom view failed, using large icon: ${e.message}")
            }
            try {
                var openUri = uri
                if (openUri.scheme == "file") {
                    try {
                        openUri = FileProvider.getUriForFile(
                            context, context.packageName + ".fileprovider",
                            File(openUri.path ?: ""))
                    } catch (e: Exception) { Log.w(TAG, "FileProvider failed: ${e.message}") }
                }
                val open = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(
                        openUri,
                        context.contentResolver.getType(openUri) ?: "*/*"
                    )
                    // The viewer app needs the read grant for a content uri, and NEW_TASK because
                    // this is not started from an activity.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The request code comes from the uri hash, so each saved file keeps its own open
                // action.
                val pi = PendingIntent.getActivity(
                    context, openUri.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                b.setContentIntent(pi)
            } catch (e: Exception) {
                Log.w(TAG, "open intent failed (file still saved): ${e.message}")
            }
            // Big picture style for image previews, guarded so a failure
            // keeps the plain notification.
            if (thumb != null) {
                try {
                    b.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(thumb)
                            .bigLargeIcon(null as Bitmap?)
                    )
                } catch (e: Exception) { /* fallback: already has largeIcon */ }
            }
            return b
        }
    }
}
