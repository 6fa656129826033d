/*
 * Converts between JSON objects and string-keyed maps with Moshi. Writing keeps numbers and
 * booleans as JSON primitives, emits a BufferedSource as raw JSON and stringifies anything else;
 * reading collects each member through readJsonValue.
 */
package com.ixletor.vstb7.jwt

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import okio.BufferedSource

class JWTMapJsonAdapter : JsonAdapter<Map<String, Any>>() {
    @FromJson
    override fun fromJson(reader: JsonReader): Map<String, Any>? {
        val result = mutableMapOf<String, Any>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            // A JSON null makes this cast throw. Numbers come back as Double, and a repeated key
            // keeps its last value.
            val value = reader.readJsonValue() as Any
            result[key] = value
        }
        reader.endObject()
        return result
    }

    @ToJson
    override fun toJson(writer: JsonWriter, entries: Map<String, Any>?) {
        writer.beginObject()
        entries?.forEach { (key, value) ->
            writer.name(key)
            when (value) {
                is Number -> writer.value(value)
                is Boolean -> writer.value(value)
                is BufferedSource -> writer.value(value)
                else -> writer.value(value.toString())
            }
        }
        writer.endObject()
    }

}
