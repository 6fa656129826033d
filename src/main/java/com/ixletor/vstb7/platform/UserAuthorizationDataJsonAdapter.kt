/*
 * Converts UserAuthorizationData to and from a JSON object with one required string field,
 * accessToken. Reading walks the object's names, decodes accessToken with a string adapter taken
 * from the Moshi instance, skips unknown names, and builds the data class only after the object
 * ends. Writing emits that single field and rejects a null value.
 */
package com.ixletor.vstb7.platform

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserAuthorizationDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserAuthorizationData>() {
    /**
     * selectName returns index 0 for accessToken and -1 for any unmatched name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("accessToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "accessToken")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("UserAuthorizationData").append(')') }


    override fun fromJson(reader: JsonReader): UserAuthorizationData {
        var accessToken: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> accessToken = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("accessToken", "accessToken", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing accessToken fails here, while an explicit JSON null fails earlier when the
        // field is read.
        return UserAuthorizationData(
                accessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader)
        )
    }


    override fun toJson(writer: JsonWriter, value_: UserAuthorizationData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accessToken")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.endObject()
    }
}
