/*
 * Converts Kotlin and Java values into J2V8 values for scripts run in an embedded V8 engine, and
 * converts script results back. toJSValue dispatches by type: small and unsigned numbers become
 * Int, Float and long-sized numbers become Double, byte arrays become typed arrays, and maps,
 * arrays and lists recurse through the toJSObject and toJSArray overloads. Any other object is
 * copied field by field. fromJSValue turns V8 arrays and objects into lists and maps through
 * V8ObjectUtils. The two nested classes let V8 handles and other resources be released through
 * Closeable, for example with use.
 */
package com.tortezo.ydy.task

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.ArrayBuffer
import com.eclipsesource.v8.utils.MemoryManager
import com.eclipsesource.v8.utils.TypedArray
import com.eclipsesource.v8.utils.V8ObjectUtils
import java.io.Closeable
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import org.joda.time.DateTime

object JSTaskUtils {
    /**
     * Copies every instance field declared on the object's own class, private ones too, through
     * reflection. Static and inherited fields are not included. Each value goes through
     * toJSValue, so nested objects are converted recursively.
     */
    private fun toJSObject(v8: V8, obj: Any): V8Object {
        val v8Obj = V8Object(v8)
        obj.javaClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }.forEach {
            // Needed to read private fields; without it get throws IllegalAccessException for
            // them.
            it.isAccessible = true

            val value = it.get(obj)
            val name = it.name

            // The value is already converted, so nested objects arrive as V8Value and take
            // addAny's V8Value branch instead of being turned into strings.
            v8Obj.addAny(name, toJSValue(v8, value))
        }

        return v8Obj
    }

    fun toJSObject(v8: V8, value: Map<String, Any?>): V8Object {
        // Values are converted first, so V8ObjectUtils receives only primitives, strings or
        // existing V8 handles.
        return V8ObjectUtils.toV8Object(v8, value.mapValues { toJSValue(v8, it.value) })
    }

    fun toJSArray(v8: V8, value: List<Any?>): V8Array {
        return V8ObjectUtils.toV8Array(v8, value.map { toJSValue(v8, it) })
    }

    fun toJSArray(v8: V8, value: Array<Any?>): V8Array {
        return V8ObjectUtils.toV8Array(v8, value.map { toJSValue(v8, it) })
    }

    /**
     * Unsigned values are reinterpreted, not range-checked: 4_000_000_000u becomes -294967296.
     * Long and ULong go to Double, which is exact only up to 2^53. DateTime becomes its ISO-8601
     * string. The Map branch casts keys to String unchecked.
     */
    fun toJSValue(v8: V8, value: Any?): Any? = when (value) {
        null -> null
        is Byte -> value.toInt()
        is UByte -> value.toInt()
        is Short -> value.toInt()
        is UShort -> value.toInt()
        is Int -> value
        is UInt -> value.toInt()
        is Double -> value
        is Float -> value.toDouble()
        is Long -> value.toDouble()
        is ULong -> value.toDouble()
        is Boolean -> value
        is String -> value
        is DateTime -> value.toString()
        is ByteArray -> value.let {
            // V8 typed arrays need a direct buffer as backing store
            val byteBuffer = ByteBuffer.allocateDirect(value.size).apply { put(value, 0, value.size) }

            val arrayBuffer = ArrayBuffer(v8, byteBuffer)
            // The view covers the whole buffer, offset 0 to value.size, as signed bytes, and only
            // the raw V8 handle is returned.
            TypedArray(v8, arrayBuffer, V8Value.BYTE, 0, value.size).v8TypedArray
        }
        is ArrayBuffer -> value.v8ArrayBuffer
        is TypedArray -> value.v8TypedArray
        is V8Value -> value
        is Map<*, *> -> toJSObject(v8, value as Map<String, Any?>)
        is Array<*> -> toJSArray(v8, value as Array<Any?>)
        is List<*> -> toJSArray(v8, value as List<Any?>)
        else -> toJSObject(v8, value)
    }

    /**
     * V8Array is tested before V8Object because it is a subclass and must become a List, not a
     * Map. Anything unmatched, such as undefined, becomes its toString form.
     */
    fun fromJSValue(value: Any?): Any? = when (value) {
        null -> null
        is Byte -> value
        is Short -> value
        is Int -> value
        is Long -> value
        is Float -> value
        is Double -> value
        is Boolean -> value
        is String -> value
        is V8Array -> V8ObjectUtils.toList(value)
        is V8Object -> V8ObjectUtils.toMap(value)
        else -> value.toString()
    }

    /**
     * MemoryManager tracks V8 handles created after construction, and close releases them all, so
     * one scope in use frees every handle made inside it.
     */
    class V8MemoryManager(v8: V8): MemoryManager(v8), Closeable {
        override fun close() {
            release()
        }

    }

    /**
     * Closes the members in hash order. An exception from one close stops the rest, and a member
     * added twice is closed only once.
     */
    class CloseableSet : HashSet<Closeable>(), Closeable {
        override fun close() {
            forEach { it.close() }
        }
    }
}

/**
 * Only Boolean, String, Double and Int are stored as primitives, so a Long or Float falls to the
 * last branch and is stored as text unless it went through toJSValue first.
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
