/*
 * Reads and writes LicenseToken as a JSON object with three required string fields: type, name and
 * value. fromJson accepts the names in any order, keeps the last value read for each, and skips
 * unknown names. It fails at once on an explicit null, or after the object ends if a name is
 * absent. toJson writes all three fields in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LicenseTokenJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseToken>() {
    /**
     * Indices 0 to 2 here select the when branches in fromJson; any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type", "name", "value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "type")

    override fun toString(): String {
        // 34 is the exact length: a 21-character prefix, a 12-character class name and one
        // parenthesis.
        return StringBuilder(34).run {
            append("GeneratedJsonAdapter(")
            append("LicenseToken")
            append(')') }.toString() }

    override fun fromJson(reader: JsonReader): LicenseToken {
        reader.beginObject()
        var type: String? = null
        var name: String? = null
        var value_: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = stringAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    } }
                1 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    } }
                2 -> {
                    value_ = stringAdapter.fromJson(reader)
                    if (value_ == null) {
                        throw Util.unexpectedNull("value__", "value", reader)
                    } }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                } } }
        reader.endObject()
        // The missing checks run in argument order, so when both type and value are absent the
        // error names type.
        return LicenseToken(
                type = type ?: throw Util.missingProperty("type", "type", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                value = value_ ?: throw Util.missingProperty("value__", "value", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LicenseToken?) {
        // A null value is refused; wrapping the adapter with nullSafe() is how to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("value")
        stringAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}
