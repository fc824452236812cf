@file:JvmName("JSTaskUtilsKt")

package com.tortezo.ydy.task

import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.ArrayBuffer
import com.eclipsesource.v8.utils.TypedArray
import com.eclipsesource.v8.utils.V8ObjectUtils

/**
 * Only Boolean, String, Double and Int are stored as JS primitives. Long, Float and other types
 * fall to the else branch and are stored as strings. Pass values through toJSValue first to keep
 * numbers numeric.
 */
fun V8Object.addAny(key: String, value: Any?) {
    when (value) {
        null -> addNull(key)
        is Boolean -> add(key, value)
        is String -> add(key, value)
        is Double -> add(key, value)
        is Int -> add(key, value)
        is ArrayBuffer -> add(key, value.v8ArrayBuffer)
        is TypedArray -> add(key, value.v8TypedArray)
        is V8Value -> add(key, value)
        is Map<*, *> -> add(key, V8ObjectUtils.toV8Object(runtime, (value as Map<String, *>)))
        is List<*> -> add(key, V8ObjectUtils.toV8Array(runtime, value))
        else -> add(key, value.toString())
    }
}
