/*
 * Installs a JavaScript `console` object into a task's V8 runtime so that scripts can write to
 * Android Log under the tag "YDYTask". Each console method is a Java callback that joins its
 * arguments with spaces. Arrays and objects are rendered by v8ArrayToString and v8ObjectToString,
 * which call each other for nested values and close every child handle once it has been rendered.
 * createConsole needs a live V8 environment and must run before any script calls console.
 */
package com.tortezo.ydy.task.module

import android.util.Log
import com.tortezo.ydy.task.JSTask
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value

/**
 * Escapes only double quotes; backslashes and newlines pass through unchanged, so a"b becomes
 * "a\"b".
 */
private fun quoteString(str: String): String {
    return "\"${str.replace("\"", "\\\"")}\""
}

private fun v8ObjectToString(obj: V8Object, splitter: String = ", ", json: Boolean = false): String {
    val buffer = StringBuilder("{")
    val length = obj.keys.size
    for (i in 0 until length) {
        // The splitter goes between entries only, so an object with no keys renders as {}.
        if (i > 0) buffer.append(splitter)

        val key = obj.keys[i]
        buffer.append("${quoteString(key)}: ")
        val type = obj.getType(key)

        // Nested strings are quoted, unlike strings passed directly to a console method.
        when (type) {
            V8Value.NULL -> buffer.append("null")
            V8Value.INTEGER -> buffer.append(obj.getInteger(key))
            V8Value.DOUBLE -> buffer.append(obj.getDouble(key))
            V8Value.BOOLEAN -> buffer.append(obj.getBoolean(key))
            V8Value.STRING -> {
                val string = obj.getString(key)
                buffer.append(quoteString(string))
            }
            V8Value.V8_ARRAY -> {
                val array = obj.getArray(key)
                buffer.append(v8ArrayToString(array, splitter, json))
                // The child handle is released only after its text has been appended, because
                // rendering it still needs the handle.
                array.close()
            }
            V8Value.V8_OBJECT -> {
                val child = obj.getObject(key)
                buffer.append(v8ObjectToString(child, splitter, json))
                child.close()
            }
            V8Value.UNDEFINED -> buffer.append("undefined")
            else -> if (!json)
                buffer.append("\"[" + V8Value.getStringRepresentation(type) + "]\"")
        }
    }
    buffer.append("}")
    return buffer.toString()
}

/**
 * Mirrors v8ObjectToString but walks indices 0 until length, so [1, "a"] renders as [1, "a"].
 */
private fun v8ArrayToString(array: V8Array, splitter: String = ", ", json: Boolean = false): String {
    val buffer = StringBuilder("[")
    val length = array.length()
    for (i in 0 until length) {
        if (i > 0) buffer.append(splitter)

        val type = array.getType(i)

        when (type) {
            V8Value.NULL -> buffer.append("null")
            V8Value.INTEGER -> buffer.append(array.getInteger(i))
            V8Value.DOUBLE -> buffer.append(array.getDouble(i))
            V8Value.BOOLEAN -> buffer.append(array.getBoolean(i))
            V8Value.STRING -> {
                val string = array.getString(i)
                buffer.append(quoteString(string))
            }
            V8Value.V8_ARRAY -> {
                val childArray = array.getArray(i)
                buffer.append(v8ArrayToString(childArray, splitter, json))
                childArray.close()
            }
            V8Value.V8_OBJECT -> {
                val child = array.getObject(i)
                buffer.append(v8ObjectToString(child, splitter, json))
                child.close()
            }
            V8Value.UNDEFINED -> buffer.append("undefined")
            else -> if (!json)
                buffer.append("\"[" + V8Value.getStringRepresentation(type) + "]\"")
        }
    }
    buffer.append("]")
    return buffer.toString()
}

private fun createV8LogFunc(v8: V8, logLevel: Int): V8Function {
    // The parameter list arrives as a V8Array, so it is read with the same per-type getters used
    // for nested arrays.
    return V8Function(v8, JavaCallback { _, params ->
        val buffer = StringBuilder()
        val length = params.length()
        for (i in 0 until length) {
            if (i > 0) buffer.append(" ")
            val type = params.getType(i)

            when (type) {
                V8Value.NULL -> buffer.append("null")
                V8Value.INTEGER -> buffer.append(params.getInteger(i))
                V8Value.DOUBLE -> buffer.append(params.getDouble(i))
                V8Value.BOOLEAN -> buffer.append(params.getBoolean(i))
                // Top-level strings are appended without quotes, so console.log("a", 1, ["x"])
                // logs a 1 ["x"].
                V8Value.STRING -> buffer.append(params.getString(i))
                V8Value.V8_ARRAY -> {
                    val childArray = params.getArray(i)
                    buffer.append(v8ArrayToString(childArray, ", ", false))
                    childArray.close()
                }
                V8Value.V8_OBJECT -> {
                    val child = params.getObject(i)
                    buffer.append(v8ObjectToString(child, ", ", false))
                    child.close()
                }
                // BYTE is handled only at this top level; a byte nested inside an array or object
                // falls into those functions' else branch.
                V8Value.BYTE -> buffer.append(params.getByte(i))
                V8Value.UNDEFINED -> buffer.append("undefined")
                else -> buffer.append("[" + V8Value.getStringRepresentation(type) + "]")
            }
        }
        Log.println(logLevel, "YDYTask", buffer.toString())
    })
}

internal fun JSTask.Companion.createConsole(env: JSTask.V8Env) {
    val v8 = env.v8
    // Each method gets its own callback, differing only in the Log priority passed to Log.println.
    val console = V8Object(v8).apply {
        add("log", createV8LogFunc(v8, Log.INFO))
        add("error", createV8LogFunc(v8, Log.ERROR))
        add("debug", createV8LogFunc(v8, Log.DEBUG))
        add("warn", createV8LogFunc(v8, Log.WARN))
    }
    // Registering the object on the runtime's global scope makes it reachable from scripts as
    // console.
    v8.add("console", console)
}
