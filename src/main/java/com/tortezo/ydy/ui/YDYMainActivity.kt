package com.tortezo.ydy.ui

import androidx.fragment.app.Fragment
import com.tortezo.ydy.app
import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import java.lang.ref.WeakReference

private const val idContainer = 1

/**
 * Weak, so this global never keeps the activity alive; get() may return null.
 */
var main = WeakReference<YDYMainActivity>(null)

fun makeFragment(
    appInfo: AppInfo,
    navItem: NavItem,
    isEmbedded: Boolean = false,
): Fragment {
    // chat and contact fall back to an empty Fragment when app.im or its fragment is null.
    return when (navItem.type) {
        "chat" -> {
            return app.im?.chatFragment ?: Fragment()
        }

        "contact" -> {
            return app.im?.contactsFragment ?: Fragment()
        }

        else -> AppletFragment.create(appInfo, navItem.path, isEmbedded = isEmbedded, callback = null)
    }
}
