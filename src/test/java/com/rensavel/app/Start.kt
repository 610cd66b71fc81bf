package com.rensavel.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start under Robolectric (not a test): mvn -q test -Dtest=Start [-Dlang=de] */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without -Dlang the default qualifiers apply.
        System.getProperty("lang")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        val webView = launchApp().get().webView()
        println("Opens: ${webView.loadedUrls.first()}")
        println("User agent: ${webView.settings.userAgentString}")
    }
}
