/*
 * Application subclass that installs a logging IM handler when constructed and supplies built-in
 * defaults: a navigation setting with a Login page and a Home page, and English as the language.
 */
package com.tortezo.ydy.offshore

import com.tortezo.ydy.YDYApplication
import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.api.module.NavSetting
import com.tortezo.ydy.im.LogIMHandler

/**
 * Application启动类
 */
class YDYApp : YDYApplication() {
    init {
        im = LogIMHandler()
    }

    /**
     * Built by a getter on every read, so each access returns a new list and NavSetting rather
     * than a shared instance.
     */
    override val defaultNavSetting: NavSetting
        get() {
            // Login comes first and is the only item with logout = true.
            val items = listOf(
                NavItem(
                    type = "page",
                    name = "Login",
                    name_cn = "登录",
                    icon = "login",
                    appId = "international-login",
                    path = "login.html",
                    logout = true
                ),
                NavItem(
                    type = "page",
                    name = "Home",
                    name_cn = "首页",
                    icon = "home",
                    appId = "international-affairs",
                    path = "index.html"
                )
            )
            return NavSetting(-1, items, 0)
        }
    override val defaultLanguage: String
        get() = "en"
}
