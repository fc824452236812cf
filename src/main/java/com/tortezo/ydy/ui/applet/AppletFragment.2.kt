package com.tortezo.ydy.ui.applet

/**
 * Keep these key strings distinct; two equal keys would refer to the same stored entry.
 */
private const val keyAppInfo = "keyAppInfo"
private const val keyTitle = "keyTitle"
private const val keyStartPage = "keyStartPage"
private const val keyExtra = "keyExtra"

/**
 * The three ids must stay different so each view is found separately.
 */
private const val idToolbar = 1
private const val idWebView = 2
private const val idProgressBar = 3

private const val ACCELERATE_THRESHOLD = 17

// Scrolls the focused input or textarea into view shortly after focus.
const val JS_SCROLL = "\n" +
        "(function(){\n" +
        "let a = document.activeElement;\n" +
        "if (/^(input|textarea)\$/i.test(a.nodeName) ) {\n" +
        "\tsetTimeout(()=>{\n" +
        "\t\ta.scrollIntoView({\n" +
        "\t\t\tblock: 'nearest',\n" +
        "\t\t\tinline: 'nearest',\n" +
        "\t\t\tbehavior: 'auto'\n" +
        "\t\t});\n" +
        "\t},16);\n" +
        "}\n" +
        "})()\n"
