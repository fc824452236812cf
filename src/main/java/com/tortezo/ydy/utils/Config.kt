/*
 * Reads fixed app settings from manifest meta-data and exposes persisted settings as properties
 * backed by a private SharedPreferences file named "CONFIG". Primitive overloads store values
 * natively, while the generic overloads turn objects into JSON through Serializer and parse them
 * back on read. Every top-level read and write locks on the Config companion object, and every
 * write commits synchronously. Only loginSession and loginList keep an in-memory copy after the
 * first read; the other properties re-read and re-parse storage on each access.
 */
package com.tortezo.ydy.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.core.content.edit
import com.tortezo.ydy.app
import com.tortezo.ydy.api.module.NavSetting
import com.tortezo.ydy.ui.splash.Splash
import java.lang.reflect.Type

/**
 * Construction throws RuntimeException if any of the five meta-data keys is missing, so a Config
 * cannot exist with partial settings.
 */
class Config(val context: Context) {
    val appId: String = getMetaValue(context, "YDY_APP_ID")
    val entryAppletId: String = getMetaValue(context, "YDY_MAIN_APPLET_ID")
    val appSecret: String = getMetaValue(context, "YDY_APP_SECRET")
    val baseURL: String = getMetaValue(context, "YDY_SERVER_URL")
    val tencentMapKey: String = getMetaValue(context, "YDY_TENCENT_MAP_KEY")

    /**
     * Built once per instance. The versionName!! throws if the package has no version name, and
     * browserVersion becomes "unknown" when no WebView package is found.
     */
    val deviceInfo = DeviceInfo(
        udid = DeviceInfo.getId(context),
        osType = "android",
        osVersion = Build.VERSION.RELEASE,
        appId = appId,
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!,
        browserVersion = WebView.getCurrentWebViewPackage()?.versionName ?: "unknown",
        vendor = Build.BRAND,
        model = Build.MODEL
    )

    var splashInfo: Splash?
        get() = getStoredValue(context, "SPLASH_INFO", Splash::class.java)
        set(value) = setStoredValue(context, "SPLASH_INFO", value)

    private var _loginSession: LoginSession? = null
    var loginSession: LoginSession?
        get() {
            // A stored null or an absent key leaves the cache null, so storage is read again on
            // every get until a session exists.
            if (_loginSession == null) {
                _loginSession = getStoredValue(context, "LOGIN_SESSION", LoginSession::class.java)
            }
            return _loginSession
        }
        set(value) {
            // The cache is updated before the write, so the getter returns the new value without
            // parsing JSON again.
            _loginSession = value
            setStoredValue(context, "LOGIN_SESSION", value)
        }

    private var _loginList: List<LoginSession>? = null
    var loginList: List<LoginSession>
        get() {
            if (_loginList == null) {
                // A Type is used instead of a Class because a plain List class would lose the
                // LoginSession element type to erasure.
                _loginList = getStoredValue<List<LoginSession>>(
                    context,
                    "LOGIN_LIST",
                    Serializer.makeListType(LoginSession::class.java)
                ) ?: listOf()
            }
            return _loginList!!
        }
        set(value) {
            _loginList = value
            setStoredValue(context, "LOGIN_LIST", value)
        }

    var loginCookies: Map<String, List<String>>
        get() = getStoredValue<Map<String, List<String>>>(
            context,
            "LOGIN_COOKIES",
            Serializer.makeMapType(String::class.java, List::class.java)
        ) ?: mapOf()
        set(value) = setStoredValue(context, "LOGIN_COOKIES", value)

    var navSetting: NavSetting?
        get() = getStoredValue(context, "NAV_SETTING", NavSetting::class.java)
        set(value) = setStoredValue(context, "NAV_SETTING", value)

    /**
     * When nothing is stored, the app-wide default is returned but not written back.
     */
    var defaultNavSetting: NavSetting
        get() = getStoredValue(context, "DEFAULT_NAV_SETTING", NavSetting::class.java) ?: app.defaultNavSetting
        set(value) = setStoredValue(context, "DEFAULT_NAV_SETTING", value)

    /**
     * Goes through the cached loginSession, so it is null when no session is stored.
     */
    val lastLoginAccount: String?
        get() = loginSession?.account

    /**
     * A String? value cannot match the non-null String setter, so it is stored through the generic
     * JSON overload, which is why the getter parses it with String::class rather than reading it
     * raw.
     */
    var appLanguage: String?
        get() = getStoredValue(context, "APP_LANGUAGE", String::class.java)
        set(value) = setStoredValue(context, "APP_LANGUAGE", value)

    /**
     * Serves as the single lock object shared by every getStoredValue and setStoredValue call.
     */
    companion object
}

// Reads a <meta-data> value from the application entry of AndroidManifest.xml.
fun getMetaValue(context: Context, key: String): String {
    // Values of any manifest type are turned into strings with toString.
    return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData[key]?.toString()
        ?: throw RuntimeException("meta-data key:'$key' not found in AndroidManifest.xml")
}

/**
 * The primitive readers return defaultValue when the key is absent.
 */
fun getStoredValue(context: Context, key: String, defaultValue: Boolean): Boolean = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getBoolean(key, defaultValue)
    }
}

fun getStoredValue(context: Context, key: String, defaultValue: Int): Int = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getInt(key, defaultValue)
    }
}

fun getStoredValue(context: Context, key: String, defaultValue: Long): Long = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getLong(key, defaultValue)
    }
}

fun getStoredValue(context: Context, key: String, defaultValue: Float): Float = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getFloat(key, defaultValue)
    }
}

fun getStoredValue(context: Context, key: String, defaultValue: String): String = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        // getString is nullable for the compiler, so the elvis keeps the declared non-null return.
        getString(key, defaultValue) ?: defaultValue
    }
}

// Objects are stored as JSON strings.
fun <T> getStoredValue(context: Context, key: String, clazz: Class<T>): T? = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        // An absent key returns null without calling the parser.
        getString(key, null)?.let { Serializer.fromJson(it, clazz) }
    }
}

/**
 * Used for generic types such as lists and maps, whose element types a Class cannot carry.
 */
fun <T> getStoredValue(context: Context, key: String, type: Type): T? = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getString(key, null)?.let { Serializer.fromJson<T>(it, type) }
    }
}

fun setStoredValue(context: Context, key: String, value: Boolean) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        // commit = true writes to disk before returning, so the value survives an immediate
        // process exit, at the cost of blocking the calling thread.
        edit(commit = true) {
            putBoolean(key, value)
        }
    }
}

fun setStoredValue(context: Context, key: String, value: Int) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putInt(key, value)
        }
    }
}

fun setStoredValue(context: Context, key: String, value: Long) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putLong(key, value)
        }
    }
}

fun setStoredValue(context: Context, key: String, value: Float) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putFloat(key, value)
        }
    }
}

fun setStoredValue(context: Context, key: String, value: String) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putString(key, value)
        }
    }
}

/**
 * Overload resolution picks the typed setters for non-null primitives and Strings; everything
 * else, including nullable values, lands here as JSON.
 */
fun <T> setStoredValue(context: Context, key: String, value: T) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putString(key, Serializer.toJsonString(value))
        }
    }
}
