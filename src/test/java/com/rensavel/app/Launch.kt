package com.rensavel.app

import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the launcher does: the activity that the manifest's launcher entry names. */
@Suppress("UNCHECKED_CAST")
fun launchApp(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // getLaunchIntentForPackage returns null when no activity has a launcher entry, so the test
    // fails here rather than later.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup() runs create, start and resume. The unchecked cast fails only when the result is used
    // as a MainActivity.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
}

fun MainActivity.webView() = findViewById<WebView>(R.id.webview)!!

/** Keeps every address a WebView loads (Robolectric's shadow keeps the last); named in robolectric.properties. */
@Implements(WebView::class)
class LoadRecordingWebView : ShadowWebView() {
    val loadedUrls = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        // Recorded in call order, so index 0 is the first address the activity loads.
        loadedUrls += url
        super.loadUrl(url)
    }
}

/**
 * Shadow.extract throws a cast error unless robolectric.properties names LoadRecordingWebView as
 * the WebView shadow.
 */
val WebView.loadedUrls get() = Shadow.extract<LoadRecordingWebView>(this).loadedUrls
