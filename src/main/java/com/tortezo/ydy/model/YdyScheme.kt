/*
 * Lists reserved scheme names. Gson reads and writes each constant by the same string it carries
 * as value, and toString also returns that string.
 */
package com.tortezo.ydy.model

import com.google.gson.annotations.SerializedName

/**
 * 动源预留的Scheme
 */
enum class YdyScheme(val value: String) {
    @SerializedName("res")
    RES("res"),

    /** 小程序资源 */
    @SerializedName("tortezo-app")
    APP("tortezo-app"),

    /**
     * 存储在小程序/data中，一般存储相对稳定的持久文件
     */
    @SerializedName("tortezo-app-file")
    APP_FILE("tortezo-app-file"),

    /**
     * 小程序运行临时文件，一般存储经常变化的或临时添加的文件
     */
    @SerializedName("tortezo-app-temp")
    APP_TEMP("tortezo-app-temp"),

    /**
     * 小程序缓存，不稳定的缓存
     */
    @SerializedName("tortezo-app-cache")
    APP_CACHE("tortezo-app-cache");

    /**
     * Returns the bare scheme, so APP_FILE gives "tortezo-app-file" rather than the constant name
     * when used in string templates.
     */
    override fun toString(): String {
        return value
    }
}
