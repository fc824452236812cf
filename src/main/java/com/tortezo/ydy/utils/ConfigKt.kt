@file:JvmName("ConfigKt")

package com.tortezo.ydy.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import java.lang.reflect.Type

// Reads a <meta-data> value from the application entry of AndroidManifest.xml.
fun getMetaValue(context: Context, key: String): String {
    // Non-string meta-data, such as an integer, comes back through toString.
    return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData[key]?.toString()
        ?: throw RuntimeException("meta-data key:'$key' not found in AndroidManifest.xml")
}

/**
 * Every accessor locks on the Config companion, so reads and writes of "CONFIG" never interleave.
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
        // Keeps the result non-null even if the platform getter hands back null.
        getString(key, defaultValue) ?: defaultValue
    }
}

// Objects are stored as JSON strings.
fun <T> getStoredValue(context: Context, key: String, clazz: Class<T>): T? = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        // A missing key returns null without calling the parser.
        getString(key, null)?.let { Serializer.fromJson(it, clazz) }
    }
}

/**
 * Needed for generic types such as List<LoginSession>, which a Class cannot express.
 */
fun <T> getStoredValue(context: Context, key: String, type: Type): T? = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        getString(key, null)?.let { Serializer.fromJson<T>(it, type) }
    }
}

fun setStoredValue(context: Context, key: String, value: Boolean) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        // commit = true writes synchronously, so the value is on disk when this returns. The
        // calling thread blocks until then.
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
 * Nullable and non-primitive values resolve here, so a String? is stored as JSON rather than raw.
 * Read it back with the Class or Type overload.
 */
fun <T> setStoredValue(context: Context, key: String, value: T) = synchronized(Config) {
    context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).run {
        edit(commit = true) {
            putString(key, Serializer.toJsonString(value))
        }
    }
}
