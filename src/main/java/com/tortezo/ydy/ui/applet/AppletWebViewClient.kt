package com.tortezo.ydy.ui.applet

private val TEL_REGEX = "^tel:(.+)".toRegex()

private val MAILTO_REGEX =
    "^mailto:([^?]+)(?:\\?(.+))?".toRegex()

private val SMS_REGEX = "^sms:([^?]+)(?:\\?(.+))?".toRegex()
