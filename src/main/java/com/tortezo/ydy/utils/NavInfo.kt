/*
 * Whether a navigation bar is present and its height, defaulting to none.
 */
package com.tortezo.ydy.utils

data class NavInfo(val hasNavBar: Boolean = false, val navBarHeight: Int = 0)
