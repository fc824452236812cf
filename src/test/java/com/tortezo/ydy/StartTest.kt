package com.tortezo.ydy

import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's start: `mvn -B test -Dtest=StartTest` runs it and prints what shows. */
class StartTest : AppTest() {
    @Test
    fun startShowsLoginAppletWhenNobodyIsLoggedIn() {
        val activity = startApp()
        println(describe(activity))
        val page = shownApplet(activity)!!
        assertEquals("tortezo-app://international-login/login.html", loadedUrl(page.webView))
        assertEquals("Login", toolbarTitle(page))
    }
}
