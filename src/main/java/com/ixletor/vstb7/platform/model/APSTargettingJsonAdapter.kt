/*
 * Reads and writes APSTargetting as a JSON object with the single key "amznslots", whose list of
 * strings goes through Moshi's list adapter into the slots property.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class APSTargettingJsonAdapter(
  moshi: Moshi
): JsonAdapter<APSTargetting>() {

  /**
   * In selectName, "amznslots" maps to index 0 and any other name maps to -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "amznslots")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), setOf(),
      "slots")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("APSTargetting").append(')') }

  override fun fromJson(reader: JsonReader): APSTargetting {
    var slots: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here, while a repeated key simply overwrites the earlier list.
        0 -> slots = listOfStringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("slots", "amznslots", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reaching this throw means the key never appeared in the object.
    return APSTargetting(
        slots = slots ?: throw Util.missingProperty("slots", "amznslots", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: APSTargetting?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The key is always written, even when the list is empty.
    writer.beginObject()
    writer.name("amznslots")
    listOfStringAdapter.toJson(writer, value.slots)
    writer.endObject()
  }
}
