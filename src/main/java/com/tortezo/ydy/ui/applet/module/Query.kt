package com.tortezo.ydy.ui.applet.module

/**
 * JSSharedStorage's argument; value is only read by set.
 */
data class Query(val key: String, val value: Any)
