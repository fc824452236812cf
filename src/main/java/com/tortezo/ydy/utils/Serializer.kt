/*
 * Keeps one Gson instance and routes every parse and write through it, including the file helpers
 * and setIntentExtraByMap, which falls back to toJsonString.
 */
package com.tortezo.ydy.utils

import android.content.Intent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.joda.time.DateTime
import java.io.File
import java.lang.reflect.Type

/**
 * JSON through one Gson: enums by their @SerializedName, Joda DateTime as an ISO 8601 string.
 */
object Serializer {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(DateTime::class.java, object : TypeAdapter<DateTime>() {
            override fun write(out: JsonWriter, value: DateTime) {
                out.value(value.toString())
            }

            // Parses the ISO string that write produced. nullSafe handles JSON null first, so
            // neither method sees null.
            override fun read(reader: JsonReader): DateTime = DateTime.parse(reader.nextString())
        }.nullSafe())
        .create()

    fun <T> fromJson(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    /**
     * Untyped: objects become maps, arrays lists and numbers Double; null gives null.
     */
    fun fromJson(json: String?): Any? = gson.fromJson(json, Any::class.java)

    /**
     * The JVM name differs because this and the untyped fromJson(String?) would otherwise both
     * compile to fromJson(String) returning Object.
     */
    @JvmName("fromJsonAs")
    inline fun <reified T> fromJson(json: String?): T = gson.fromJson(json, object : TypeToken<T>() {}.type)

    fun <T> fromJsonFile(file: File, clazz: Class<T>): T = file.reader().use { gson.fromJson(it, clazz) }

    fun <T> fromJsonFile(file: File, type: Type): T = file.reader().use { gson.fromJson(it, type) }

    /**
     * Creates missing parent directories first, then replaces the file's content with the JSON
     * text.
     */
    fun writeJsonFile(data: Any?, file: File) = file.apply { parentFile?.mkdirs() }.writeText(toJsonString(data))

    fun toJsonString(data: Any?): String = gson.toJson(data)

    fun toJsonBytes(data: Any?): ByteArray = toJsonString(data).toByteArray()

    /**
     * makeListType(Foo::class.java) gives the type List<Foo>, for use with the Type overloads
     * above.
     */
    fun makeListType(clazz: Class<*>): Type = TypeToken.getParameterized(List::class.java, clazz).type

    fun makeMapType(keyClass: Class<*>, valueClass: Class<*>): Type =
        TypeToken.getParameterized(Map::class.java, keyClass, valueClass).type

    /**
     * Simple values keep their type, so the receiver reads them with getIntExtra etc.; any other
     * value is put as its JSON string.
     */
    fun setIntentExtraByMap(intent: Intent, map: Map<String, Any>) {
        for ((key, value) in map) {
            // Types not listed here take the else branch, so a Short 5 is put as the string "5"
            // and a map as its JSON text.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                else -> intent.putExtra(key, toJsonString(value))
            }
        }
    }
}
