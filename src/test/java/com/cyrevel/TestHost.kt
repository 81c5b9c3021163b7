/*
 * Shared host-side fixtures for the tests. They cover a content provider standing in for the media
 * store, a throwaway local HTTP server with helpers for its base URL and replies, a polling wait
 * that also drains the main looper, and helpers to launch the launcher activity and find its
 * WebView. Tests register TestMediaStore under the "media" authority themselves, so the service's
 * inserts, updates, deletes and file opens land in its entries map, where assertions read them.
 */
package com.cyrevel

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The device's media store, the host's part in tests ("media" authority): keeps each inserted
 * entry's values and the bytes written to it.
 */
class TestMediaStore : ContentProvider() {
    class Entry(val values: ContentValues, val file: File)

    /**
     * Keyed by the id-bearing URI that insert returns; concurrent because the service writes from
     * a worker thread while the test thread reads.
     */
    val entries = ConcurrentHashMap<Uri, Entry>()
    /**
     * Lazy, so the temporary directory is created on the first insert, once per provider instance.
     */
    private val dir by lazy { Files.createTempDirectory("media").toFile() }
    private val next = AtomicLong(1)

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids start at 1 and are never reused: the first insert gets "/1" appended, and its file
        // is named "1" after that last segment.
        val u = ContentUris.withAppendedId(uri, next.getAndIncrement())
        // The values are copied so later changes by the caller do not leak in; update then merges
        // new values, such as IS_PENDING 0, into this copy.
        entries[u] = Entry(ContentValues(values), File(dir, u.lastPathSegment!!))
        return u
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        entries[uri]?.let { it.values.putAll(values); 1 } ?: 0
    /**
     * Delete also removes the backing file, so a cancelled download leaves neither entry nor
     * bytes.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        entries.remove(uri)?.let { it.file.delete(); 1 } ?: 0
    override fun getType(uri: Uri) = entries[uri]?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
    /**
     * Queries are not supported and return null.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    /**
     * Unknown URIs throw FileNotFoundException. Mode strings such as "w" are parsed into
     * descriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val e = entries[uri] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.parseMode(mode))
    }
}

/** A local HTTP server on 127.0.0.1 whose every request goes to [handler]. */
fun serve(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes every exchange after the handler returns, including when the handler throws.
        createContext("/") { ex -> ex.use { handler(it) } }
        // A cached pool lets a slow handler run without holding up other requests.
        executor = Executors.newCachedThreadPool()
        start()
    }

val HttpServer.base get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    // For the JDK server a length of -1 means no body; otherwise the response is sent with a fixed
    // length.
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

/** Runs the main looper and lets worker threads go on until [done] holds, for at most 10 s. */
fun waitFor(what: String, done: () -> Boolean) {
    // Each pass advances the main looper's clock by 50 ms so posted and delayed work runs, then
    // sleeps 20 ms of real time for worker threads. After 10 s it fails with an
    // IllegalStateException naming what it waited for.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    // A final idle runs anything the last step posted, so the assertions that follow see it.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
@Suppress("UNCHECKED_CAST")
fun launchApp() = RuntimeEnvironment.getApplication().let { app ->
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup() drives the activity through create, start and resume and makes it visible.
    Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
}

/**
 * Assumes the activity's content is a single view, the WebView, as MainActivity sets it.
 */
fun webViewOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
