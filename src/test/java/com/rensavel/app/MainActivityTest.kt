/*
 * Robolectric tests that start the app through its launcher intent and check how MainActivity's
 * WebView behaves: start page, user agent, camera request, back key, link routing, page
 * background, new windows, web permissions and restore. Each test calls the WebView's client
 * objects directly through Robolectric shadows, using fake requests built here. Results are read
 * from the recording shadow's list of loaded addresses or from the activities the app started.
 * openedOutside takes the next started activity off Robolectric's queue, so call it once for each
 * expected outside launch, in order.
 */
package com.rensavel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView.HitTestResult
import com.jaredrummler.android.device.DeviceName
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The address that the app last sent outside with ACTION_VIEW, or null. */
    private fun openedOutside() = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * A main-frame GET with a user gesture, no redirect and no headers, so only the address
     * differs between cases.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsOnStartPageWithAppUserAgent() {
        val webView = launchApp().get().webView()
        assertEquals("https://www.rensavel.com/en/", webView.loadedUrls[0])
        // the snippet that follows runs only if its brackets close in order
        var brackets = webView.loadedUrls[1].removePrefix("javascript:").filter { it in "(){}" }
        // Balanced pairs are peeled from the inside out. For example "f(){g({})}" filters to
        // "(){({})}", then becomes "{()}", then "{}", then "". A crossed pair like "(}" never
        // shrinks, so the loop stops and the assert fails.
        while ("()" in brackets || "{}" in brackets) brackets = brackets.replace("()", "").replace("{}", "")
        assertEquals("", brackets)
        val userAgent = webView.settings.userAgentString
        // Only this prefix is fixed; whatever the WebView appends after the build part is not
        // checked.
        assertTrue(userAgent, userAgent.startsWith("Rensavel App / Mozilla/5.0 (Linux; Android 15; ${DeviceName.getDeviceName()} Build/JRO03C) "))
    }

    @Test
    fun startPageFollowsSupportedDeviceLanguageElseEnglish() {
        for ((language, page) in listOf("pt" to "pt", "ja" to "en")) {
            // "+" layers the language over the current configuration. Each launch builds a new
            // activity, so every pass reads the language afresh; "ja" is expected to fall back to
            // English.
            RuntimeEnvironment.setQualifiers("+$language")
            assertEquals("https://www.rensavel.com/$page/", launchApp().get().webView().loadedUrls[0])
        }
    }

    @Test
    fun asksForCameraOnlyWhenDeviceHasOne() {
        // Without the camera feature no permission is asked, so the last request is null.
        assertNull(shadowOf(launchApp().get()).lastRequestedPermission)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val request = shadowOf(launchApp().get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    }

    @Test
    fun backGoesBackInWebViewElseFinishes() {
        val activity = launchApp().get()
        val webView = activity.webView()
        shadowOf(webView).pushEntryToHistory("https://www.rensavel.com/en/a")
        shadowOf(webView).pushEntryToHistory("https://www.rensavel.com/en/b")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With two entries the first back press returns true and moves back one page. The second
        // finds no history and finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("https://www.rensavel.com/en/a", webView.url)
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayInWebViewOrOpenOutside() {
        val webView = launchApp().get().webView()
        val client = shadowOf(webView).webViewClient
        val signIn = "https://accounts.google.com/signin"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(signIn)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.rensavel.com/en/")))
        assertNull(openedOutside())
        // Lookalike hosts, a site name in the path, and a "tg:" path on the real host must each
        // open outside.
        for (url in listOf("https://example.com/rensavel", "https://rensavel.example.com/", "https://kitele.com.example.net/", "https://www.rensavel.com/tg:resolve")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, openedOutside())
        }
        // From here, starting an activity that nothing resolves throws. This checks that an
        // unhandled scheme is still claimed and loads nothing new in the WebView.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("unknown:link")))
        assertEquals(signIn, webView.loadedUrls.last())
    }

    @Test
    fun finishedPageSetsItsSiteBackground() {
        val activity = launchApp().get()
        for ((url, color) in listOf("https://kitele.com/" to R.color.windowBackgroundKitele, "https://www.rensavel.com/" to R.color.windowBackgroundRensavel)) {
            shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), url)
            assertEquals(activity.getColor(color), (activity.window.decorView.background as ColorDrawable).color)
        }
    }

    @Test
    fun newWindowLinksLoadOnlyUnderTheSiteRuleElseOpenOutside() {
        val webView = launchApp().get().webView()
        fun open(type: Int, url: String): Boolean {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
            return shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, null)
        }
        val inApp = "https://www.rensavel.com/en/"
        assertFalse(open(HitTestResult.SRC_ANCHOR_TYPE, inApp))
        assertNull(openedOutside())
        // A path under the in-app address still opens outside, so the rule is more than a prefix
        // match.
        for (url in listOf("https://example.com/rensavel/kitele.com", "${inApp}real-dimensions")) {
            assertFalse(open(HitTestResult.SRC_ANCHOR_TYPE, url))
            assertEquals(url, openedOutside())
        }
        // Only the image link returns true; afterwards the last loaded address is the English
        // start page.
        assertTrue(open(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/a.png"))
        assertEquals(inApp, webView.loadedUrls.last())
    }

    private class Request(private val origin: Uri) : PermissionRequest() {
        /**
         * Stays null if neither grant nor deny is called, becomes empty on deny, and holds the
         * granted resources otherwise.
         */
        var granted: Array<String>? = null
        override fun getOrigin() = origin
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { granted = emptyArray() }
    }

    @Test
    fun webPermissionsGrantedOnlyToSiteHosts() {
        val chrome = shadowOf(launchApp().get().webView()).webChromeClient
        for ((origin, granted) in listOf("https://www.rensavel.com/" to 2, "https://example.com/" to 0, "https://rensavel.example.com/" to 0, "data:text/html,rensavel" to 0)) {
            val request = Request(Uri.parse(origin)).also { chrome.onPermissionRequest(it) }
            // The expected 2 means both resources were granted. If the client never answers, the
            // size is null and the check fails even against 0.
            assertEquals(origin, granted, request.granted?.size)
        }
    }

    @Test
    fun recreatedActivityRestoresWebViewInsteadOfStartPage() {
        val controller = launchApp()
        shadowOf(controller.get().webView()).pushEntryToHistory("https://www.rensavel.com/fr/page")
        controller.recreate()
        assertEquals("https://www.rensavel.com/fr/page", controller.get().webView().url)
        // The recreated activity has a new WebView whose list is empty, which shows that the
        // restored history replaced the start-page load.
        assertTrue(controller.get().webView().loadedUrls.isEmpty())
    }
}
