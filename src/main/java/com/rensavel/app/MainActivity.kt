/*
 * Hosts one WebView that shows the site in the device's language and decides, link by link,
 * whether a page stays inside it or goes to another app. onCreate asks for the camera permission
 * when a camera exists, configures the WebView, and then either restores saved history or loads
 * the start page. The WebViewClient sends ordinary link clicks through containsSpecialKeywords and
 * isSiteHost. The WebChromeClient handles new-window requests and grants page permission requests
 * only to site hosts. The back key walks WebView history before closing, and the window background
 * colour follows the loaded page's URL.
 */
package com.rensavel.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PersistableBundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.jaredrummler.android.device.DeviceName

class MainActivity : AppCompatActivity() {
    private var webView: WebView? = null
    val keyword_rensavel = "rensavel"
    /**
     * Used two ways: as a plain substring test in onPageFinished, and as a domain for isSiteHost
     * in containsSpecialKeywords.
     */
    val keyword_kitele = "kitele.com"
    private val keyword_real_dimensions = "real-dimensions"
    /**
     * Identifies the camera permission request made by requestPermission.
     */
    private val PERMISSION_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkCameraHardware(this)

        webView = findViewById(R.id.webview)
        webView?.let { configureWebView(it) }

        // A saved Bundle holds the history written by onSaveInstanceState. Restoring it keeps the
        // current page, for example after a rotation, instead of reloading the start page.
        if (savedInstanceState != null) {
            webView?.restoreState(savedInstanceState)
        } else {
            webView?.loadUrl("https://www.rensavel.com/${getLanguage()}/")
            webView?.loadUrl("javascript:(function f() { window.inApp = false; window.navigator.standalone = false;      } )()")
        }
    }

    private fun getLanguage(): String {
        // From API 24 the configuration holds a locale list whose first entry is the preferred
        // one. Older versions expose only the single locale field.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            resources.configuration.locale
        }

        return when (locale.language) {
            "de" -> "de"
            "el" -> "el"
            "fr" -> "fr"
            "it" -> "it"
            "pt" -> "pt"
            "pl" -> "pl"
            "ru" -> "ru"
            "es" -> "es"
            else -> "en"
        }
    }

    /**
     * Only the Android release and the device name vary. The build tag and the browser version
     * parts are fixed text after the app's own prefix.
     */
    private fun getUserAgent(): String {
        // Get the device model name using DeviceName library
        val deviceName = DeviceName.getDeviceName()

        // Construct the user-agent string
        return "Rensavel App / " +
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; $deviceName Build/JRO03C) " +
                                 "AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Back is consumed by returning true, so the system does not also act on it. Once the
            // WebView has no history left, the activity finishes.
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (webView?.canGoBack()!!) {
                        webView?.goBack()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun containsSpecialKeywords(url: String): Boolean {
        // Keywords to compare against
        return url.contains("https://accounts.google.com") ||
                url.contains("https://myaccount.google.com") ||
                url.contains("https://accounts.youtube.com") ||
                url.contains("https://api.twitter.com") ||
                isSiteHost(Uri.parse(url).host, listOf(keyword_kitele))
    }

    // The site's own hosts: each domain itself or a subdomain of it
    private fun isSiteHost(host: String?, domains: List<String> = listOf("$keyword_rensavel.com", keyword_kitele)) =
        host != null && domains.any { host == it || host.endsWith(".$it") }

    private fun configureWebView(webView: WebView) {
        webView.settings.userAgentString = getUserAgent()
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.allowContentAccess = true
        webView.settings.textZoom = 100
        webView.webChromeClient = WebChromeClient()
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isLongClickable = false
        // Consuming every long press stops the WebView from showing its own selection or link
        // menu.
        webView.setOnLongClickListener { true }


        // Keep site pages in the WebView and hand other links to external apps
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The string template turns a null url into "null", which does not contain the
                // keyword, so a null url gets the Rensavel colour.
                if ("$url".contains(keyword_kitele)) changeTheme(R.color.windowBackgroundKitele)
                else changeTheme(R.color.windowBackgroundRensavel)
            }
            // Routing runs in three steps. Special URLs are loaded explicitly and the method
            // returns true. Site hosts return the default result, so the WebView loads them
            // itself, unless the URL contains "tg:resolve". Everything else goes to an ACTION_VIEW
            // intent. Example: a mailto: link has no host, so isSiteHost is false and it goes to
            // an external app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                Log.d("shouldOverride", "${request?.url}")
                return if (request?.url?.toString()?.let { containsSpecialKeywords(it) } == true) {
                    view?.loadUrl(request.url.toString())
                    true
                } else if (!"${request?.url}".contains("tg:resolve") && isSiteHost(request?.url?.host)
                ) {
                    super.shouldOverrideUrlLoading(view, request)
                } else {
                    // When no app can open the URL, the failure is only logged. The method still
                    // returns true, so the WebView stays on the current page.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                request?.url
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        Log.d("shouldOverride", "no app for ${request?.url}")
                    }

                    true
                }
            }
        }

        // With multiple windows enabled, target=_blank links and window.open calls reach
        // onCreateWindow instead of loading in place.
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {

                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

                // Receives the link target that requestFocusNodeHref places under the "url" key.
                // Site hosts load in the main WebView, and other targets go to an external app.
                val handler: Handler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(msg: Message) {
                        val url = msg.data.getString("url")

                        if (url != null && isSiteHost(Uri.parse(url).host)
                        ) {

                            runOnUiThread {
                                webView?.loadUrl(url)
                            }
                        } else {

                            val newIntent =
                                Intent(Intent.ACTION_VIEW, if (url != null) Uri.parse(url) else null)
                            // The intent is started from applicationContext, which is not an
                            // activity, so it needs FLAG_ACTIVITY_NEW_TASK.
                            newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK


                            runOnUiThread {
                                try {
                                    applicationContext?.startActivity(newIntent)
                                } catch (e: ActivityNotFoundException) {
                                    Log.d("onCreateWindow", "no app for $url")
                                }
                            }
                        }
                    }
                }
                // The hit test describes the element last touched, and its extra holds that
                // element's URL.
                val result = view?.hitTestResult
                val data = result?.extra
                val context = view?.context
                // For an image inside a link, extra is the image source, not the link. The link
                // target is therefore fetched through the handler.
                if (result != null && result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    view?.requestFocusNodeHref(handler.obtainMessage())
                    return true
                } else if (data != null) {

                    // Site links stay in the main WebView unless the URL contains
                    // "real-dimensions". Those URLs, like links to other hosts, open through an
                    // ACTION_VIEW intent.
                    if (isSiteHost(Uri.parse(data).host) && !data.contains(
                            keyword_real_dimensions
                        )
                    ) {
                        webView?.loadUrl(data)
                    } else {

                        val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
                        try {
                            context?.startActivity(newIntent)
                        } catch (e: ActivityNotFoundException) {
                            Log.d("onCreateWindow", "no app for $data")
                        }
                    }
                }
                // Returning false means no new WebView is created for the window. Every case has
                // already been handled through the main WebView or an intent.
                return false
            }

            @SuppressLint("NewApi")
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant the requested permission only to the site's own pages
                val host = request.origin?.host
                if (isSiteHost(host)) {
                    // Grants every resource in the request at once, for example camera and
                    // microphone together. Pages on other hosts are denied outright.
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }
    }

    private fun changeTheme(colorRes: Int) {
        window.setBackgroundDrawableResource(colorRes)

    }

    /**
     * The permission dialog is shown from onCreate before the WebView is set up, and only on
     * devices that report any camera.
     */
    private fun checkCameraHardware(context: Context): Boolean {
        // Request the camera permission only when the device has a camera
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            .also {
                if (it) {
                    requestPermission()
                }
            }
    }

    private fun requestPermission() {
        // Request camera permission
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the same Bundle that onCreate checks, so the two methods
        // work as a pair.
        webView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        savedInstanceState?.let { webView?.restoreState(it) }
    }

}
