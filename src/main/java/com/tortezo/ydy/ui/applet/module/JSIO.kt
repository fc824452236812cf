package com.tortezo.ydy.ui.applet.module

private val contentRegex = Regex("^app-content://")
