package com.tortezo.ydy.offshore

import com.tortezo.ydy.YDYApplication
import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.api.module.NavSetting

/**
 * Application启动类
 */
class YDYApp : YDYApplication() {
    /**
     * Rebuilt on every read, so each access returns a new NavSetting instance.
     */
    override val defaultNavSetting: NavSetting
        get() {
            // Login comes first and is the only item with login = true.
            val items = listOf(
                NavItem(
                    type = "page",
                    tab = "Login",
                    title = "登录",
                    code = "login",
                    icon = "international-login",
                    page = "login.html",
                    login = true
                ),
                NavItem(
                    type = "page",
                    tab = "Home",
                    title = "首页",
                    code = "home",
                    icon = "international-affairs",
                    page = "index.html"
                )
            )
            return NavSetting(-1, items, 0)
        }
    override val defaultLanguage: String
        get() = "en"
}
