/*
 * Turns a page URL into a direct media URL in one blocking call. A URL whose path already ends in
 * .mp4, .webm or .mp3 comes back unchanged. Otherwise the page is fetched with a mobile browser
 * User-Agent, and its src and content attributes are scanned in page order. Any failure, from a
 * malformed URL to a network error, is logged and gives null.
 */
package com.cyrevel

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Finds the media file a page points to, for the bridge's downloadVideo. Blocking: the bridge
 * calls it on a worker thread.
 */
object VideoResolver {
    // The kinds enqueueDownload names.
    private val MEDIA_PATH = Regex("\\.(mp4|webm|mp3)$", RegexOption.IGNORE_CASE)
    /**
     * Captures the quoted value of any src or content attribute in single or double quotes, e.g.
     * content='/media/a.WEBM' yields /media/a.WEBM.
     */
    private val SRC_OR_CONTENT = Regex("\\b(?:src|content)\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    /** The page URL itself when its path is a media file, else the first media src/content in the page; null if none. */
    fun resolve(pageUrl: String): String? {
        return try {
            val page = URL(pageUrl)
            // Only the path is tested, so a query does not hide the extension: "/a/song.mp3?x=1"
            // matches and is returned whole, query included, with no request made.
            if (MEDIA_PATH.containsMatchIn(page.path)) return pageUrl
            val conn = (page.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                )
            }
            // The finally block disconnects even when reading fails; an HTTP error status makes
            // inputStream throw, which the outer catch turns into null.
            val html = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            SRC_OR_CONTENT.findAll(html)
                .mapNotNull { m -> try { URL(page, m.groupValues[1]) } catch (_: Exception) { null } }
                .firstOrNull { MEDIA_PATH.containsMatchIn(it.path) }
                ?.toString()
        } catch (e: Exception) {
            Log.w("VideoResolver", "resolve failed: ${e.message}")
            null
        }
    }
}
