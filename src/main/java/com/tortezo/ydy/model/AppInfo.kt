/*
 * Holds an app's identity, entry points, privilege, page settings and tasks, plus server
 * resolution and a bare-URL wrapper.
 */
package com.tortezo.ydy.model

import com.tortezo.ydy.app

data class AppInfo(
    val id: String,
    val name: String,
    val version: String,
    val shortName: String?,
    val description: String?,
    val main: String?,
    val server: String?,
    val debug: String?,
    val privilege: Privilege = Privilege.NORMAL,
    val safeZones: List<String>?,
    val pageSettings: Map<String, PageSetting>?,
    val tasks: Map<String, AppTask>?,
    var lockScreen: String? = null,
    val debugVersion: Boolean?
) {
    /**
     * The escaped dollar keeps the literal ${YDY_SERVER} token, which is swapped for the
     * configured base URL; a null server stays null.
     */
    fun realServer(): String? = server?.replace("\${YDY_SERVER}", app.config.baseURL)

    companion object {
        /**
         * 为指定网址创建受限的应用信息，index.html 页面右侧显示菜单图标
         */
        fun website(url: String): AppInfo {
            // The URL doubles as the id, while name and version stay empty.
            return AppInfo(url, "", "", null, null, null, null, null, Privilege.RESTRICTED, emptyList(), mapOf("index.html" to PageSetting().also {
                it.rightIcon = "menu"
            }), emptyMap(), null, null)
        }
    }
}
