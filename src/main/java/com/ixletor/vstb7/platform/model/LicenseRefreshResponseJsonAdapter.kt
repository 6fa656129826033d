/*
 * Reads and writes LicenseRefreshResponse as a JSON object with a single licenseUrl string.
 * fromJson scans every name, keeps the last licenseUrl seen and skips the rest, then builds the
 * object. toJson writes the one field back.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LicenseRefreshResponseJsonAdapter(moshi: Moshi) : JsonAdapter<LicenseRefreshResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("licenseUrl")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "licenseUrl")

    override fun toString(): String {
        // 44 is the exact length: a 21-character prefix, a 22-character class name and one closing
        // parenthesis.
        return StringBuilder(44).run {
            append("GeneratedJsonAdapter(")
            append("LicenseRefreshResponse")
            append(')') }.toString() }

    override fun fromJson(reader: JsonReader): LicenseRefreshResponse {
        reader.beginObject()
        var licenseUrl: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    licenseUrl = stringAdapter.fromJson(reader)
                    // A JSON null is rejected at once, while a missing licenseUrl only fails after
                    // endObject, through missingProperty.
                    if (licenseUrl == null) {
                        throw Util.unexpectedNull("licenseUrl", "licenseUrl", reader)
                    } }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                } } }
        reader.endObject()
        return LicenseRefreshResponse(
                licenseUrl = licenseUrl ?: throw Util.missingProperty("licenseUrl", "licenseUrl", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: LicenseRefreshResponse?) {
        // A null value is refused; wrapping the adapter with nullSafe() is how to write JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("licenseUrl")
        stringAdapter.toJson(writer, value_.licenseUrl)
        writer.endObject()
    }
}
