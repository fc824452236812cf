package com.tortezo.ydy.ui.applet

import kotlin.text.Regex

val RESTRICTED_API = Regex("^(io|db)\\..+")
