/*
 * Builds the app's only screen in code: a full-screen WebView with JavaScript and DOM storage on,
 * the bridge exposed to page scripts as "CyreVel", and a download listener that forwards each page
 * download to CyreVelDownloadService. The bridge is kept in a field so that onDestroy can shut it
 * down when the screen goes away.
 */
package com.cyrevel

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/** The app's screen: a WebView on the home page, with the CyreVel bridge for its JavaScript. */
class MainActivity : AppCompatActivity() {
    private lateinit var bridge: CyreVelBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bridge is registered before loadUrl so the home page's scripts find window.CyreVel
        // from their first run.
        bridge = CyreVelBridge(this, webView)
        webView.addJavascriptInterface(bridge, "CyreVel")
        // Page downloads go to the foreground download service, with this page as referer.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            CyreVelDownloadService.start(
                this, url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType,
                referer = webView.url ?: "", userAgent = userAgent
            )
        }
        webView.loadUrl(getString(R.string.home_url))
        // The notification permission is asked for at run time only on Android 13 and later, where
        // download and message notifications need it; 1 is only the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onDestroy() {
        // The bridge is shut down before the activity is torn down; AppTest shows this releases
        // the speech engine.
        bridge.shutdown()
        super.onDestroy()
    }
}
