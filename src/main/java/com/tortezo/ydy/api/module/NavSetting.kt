/*
 * Versioned list of navigation items with a showIndex value.
 */
package com.tortezo.ydy.api.module

data class NavSetting(
    val version: Int,
    val apps: List<NavItem>,
    val showIndex: Int
)
