/*
 * Asserts nothing beyond launching without an exception. It prints the started activity's class,
 * the URL its WebView loaded and the object bound as the CyreVel interface, for a quick look at
 * the app on the host.
 */
package com.cyrevel

import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, the host here: `mvn -q test -Dtest=Launcher`. Not part of the test run
 * (surefire only picks up *Test classes). Plays the device's part: creates the manifest's Firebase
 * provider, then starts the MAIN/LAUNCHER activity from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // The provider is created before the activity so Firebase is initialised first; the
        // authority is the package name plus the provider's suffix.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cyrevel.firebaseinitprovider")
        val activity = launchApp().get()
        val webView = webViewOf(activity)
        println("started ${activity.javaClass.name}")
        println("loaded URL: ${shadowOf(webView).lastLoadedUrl}")
        println("JavaScript interface \"CyreVel\": ${shadowOf(webView).getJavascriptInterface("CyreVel")}")
    }
}
