/*
 * Launches the real launcher activity under Robolectric and checks what MainActivity wires up: the
 * home URL load, the WebView settings, the CyreVel bridge, and the download listener's hand-off to
 * the service as a started-service Intent. It also drives the bridge's speech calls against the
 * shadow speech engine, covering language choice, stop and shutdown when the activity is
 * destroyed. A last test calls the print path where the host offers no print adapter and expects
 * the failure toast.
 */
package com.cyrevel

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** Job 1 (open the app) and the bridge's isApp, speak/stopSpeak/shutdown and printPage (jobs 7, 8, 13). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launcherOpensHomePageWithBridgeAndHandsDownloadsToTheService() {
        val webView = webViewOf(launchApp().get())
        assertEquals(app.getString(R.string.home_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val bridge = shadowOf(webView).getJavascriptInterface("CyreVel") as CyreVelBridge
        assertTrue(bridge.isApp())

        // The content disposition supplies the file name, so the Intent carries report.pdf
        // although the URL path ends in just "report". The referer is the WebView's current URL,
        // which is the home page.
        shadowOf(webView).downloadListener.onDownloadStart(
            "http://127.0.0.1:1/files/report", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        val started = shadowOf(app).nextStartedService
        assertEquals(CyreVelDownloadService::class.java.name, started.component!!.className)
        assertEquals(CyreVelDownloadService.ACTION_DOWNLOAD, started.action)
        assertEquals("http://127.0.0.1:1/files/report", started.getStringExtra(CyreVelDownloadService.EXTRA_URL))
        assertEquals("report.pdf", started.getStringExtra(CyreVelDownloadService.EXTRA_FILENAME))
        assertEquals(app.getString(R.string.home_url), started.getStringExtra(CyreVelDownloadService.EXTRA_REFERER))
        assertEquals("TestAgent", started.getStringExtra(CyreVelDownloadService.EXTRA_UA))
    }

    @Test
    fun speakPicksTheLanguageAndSpeaksOnceTheEngineIsReady() {
        // Each round first makes the expected locale available. "fr" expects US English, so a
        // language the bridge does not map ends up speaking in that locale.
        for ((lang, locale) in listOf("ne" to Locale("ne", "NP"), "hi-IN" to Locale("hi", "IN"), "fr" to Locale.US)) {
            ShadowTextToSpeech.addLanguageAvailability(locale)
            val controller = launchApp()
            val bridge = shadowOf(webViewOf(controller.get())).getJavascriptInterface("CyreVel") as CyreVelBridge
            bridge.speak("text in $lang", lang)
            idle()
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // Nothing is spoken before onInit reports success, so the bridge must hold the request
            // until the engine is ready. onInit is called by hand here.
            assertEquals(null, tts.lastSpokenText)
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals("text in $lang", tts.lastSpokenText)
            assertEquals(locale, tts.currentLanguage)

            // A bare "hi" maps to the same Hindi (India) locale as "hi-IN", on the
            // already-initialised engine.
            bridge.speak("again", "hi")
            idle()
            assertEquals("again", tts.lastSpokenText)
            assertEquals(Locale("hi", "IN"), tts.currentLanguage)
            bridge.stopSpeak()
            idle()
            assertTrue(tts.isStopped)
            // Destroying the activity runs MainActivity.onDestroy, and the bridge shutdown there
            // must shut the engine down.
            controller.pause().stop().destroy()
            idle()
            assertTrue(tts.isShutdown)
        }
    }

    @Test
    fun printPageShowsPrintFailedWhereNoPrintAdapterIsGiven() {
        val bridge = shadowOf(webViewOf(launchApp().get())).getJavascriptInterface("CyreVel") as CyreVelBridge
        bridge.printPage()
        idle()
        assertEquals("Print failed", ShadowToast.getTextOfLatestToast())
    }
}
