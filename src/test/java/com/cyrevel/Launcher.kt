package com.cyrevel

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, the host here: `mvn -q test -Dtest=Launcher`. Not part of the test run
 * (surefire only picks up *Test classes). Plays the device's part: creates the manifest's Firebase
 * provider, then starts the MAIN/LAUNCHER activity from the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.cyrevel.firebaseinitprovider")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("started ${activity.javaClass.name}")
        println("loaded URL: ${shadowOf(webView).lastLoadedUrl}")
        println("JavaScript interface \"CyreVel\": ${shadowOf(webView).getJavascriptInterface("CyreVel")}")
    }
}
