/*
 * Versioned splash entries; the fragment shows the first whose date window covers now.
 */
package com.tortezo.ydy.ui.splash

data class Splash(val version: Int, val info: List<SplashItem>)
