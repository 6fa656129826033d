/*
 * Converts APSContent to and from a JSON object through Moshi. fromJson reads values into locals
 * while a bit mask tracks whether the defaulted parameters, length and customExtensions, were
 * present. When both were present it calls the constructor directly. Otherwise it calls a
 * defaults-aware constructor, found by reflection and cached in constructorRef, so that absent
 * values take the class defaults. toJson writes all seven keys in a fixed order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class APSContentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSContent>() {
  @Volatile
  private var constructorRef: Constructor<APSContent>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("id", "contentrating", "genre",
      "channel", "len", "language", "customExtensions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * This is the only nullable adapter, so a JSON null is accepted for customExtensions, whereas
   * every string field rejects it.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "customExtensions")

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("APSContent").append(')') }

  public override fun fromJson(reader: JsonReader): APSContent {
    var id: String? = null
    var rating: String? = null
    var genre: String? = null
    var channel: String? = null
    var length: String? = null
    var language: String? = null
    var customExtensions: Map<String, Any>? = null
    // All bits start set, meaning every parameter takes its default. Bit 4 (0x10) stands for
    // length and bit 6 (0x40) for customExtensions, matching their constructor positions.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          rating = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rating",
              "contentrating", reader)
        }
        2 -> {
          genre = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("genre", "genre",
              reader)
        }
        3 -> {
          channel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel", "channel",
              reader)
        }
        4 -> {
          length = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("length", "len",
              reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
              "language", reader)
        }
        6 -> {
          // A JSON null is stored as null but still clears bit 6, so it counts as supplied.
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffaf is all bits with 0x10 and 0x40 cleared. For example, input with "len" but no
    // "customExtensions" leaves mask0 at 0xffffffef, which fails this test and takes the
    // reflective path. Inside this branch length is non-null, because bit 4 is cleared only after
    // a non-null read.
    if (mask0 == 0xffffffaf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return APSContent(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          rating = rating ?: throw Util.missingProperty("rating", "contentrating", reader),
          genre = genre ?: throw Util.missingProperty("genre", "genre", reader),
          channel = channel ?: throw Util.missingProperty("channel", "channel", reader),
          length = length!!,
          language = language ?: throw Util.missingProperty("language", "language", reader),
          customExtensions = customExtensions
      )
    }
    // The lookup signature is the seven property types followed by the Int mask and the marker
    // type, so it must track the constructor's parameter list.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<APSContent> = this.constructorRef ?:
        APSContent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // Each bit still set in mask0 makes the constructor use that parameter's default, so length
    // may be null here. The trailing null fills the marker parameter.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "id", reader),
        rating ?: throw Util.missingProperty("rating", "contentrating", reader),
        genre ?: throw Util.missingProperty("genre", "genre", reader),
        channel ?: throw Util.missingProperty("channel", "channel", reader),
        length,
        language ?: throw Util.missingProperty("language", "language", reader),
        customExtensions,
        mask0,
        null
    )
  }

  /**
   * Writing applies no default handling: "len" and "customExtensions" are always emitted, and a
   * null map is handed to the nullable map adapter.
   */
  public override fun toJson(writer: JsonWriter, value_: APSContent?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("contentrating")
    stringAdapter.toJson(writer, value_.rating)
    writer.name("genre")
    stringAdapter.toJson(writer, value_.genre)
    writer.name("channel")
    stringAdapter.toJson(writer, value_.channel)
    writer.name("len")
    stringAdapter.toJson(writer, value_.length)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value_.customExtensions)
    writer.endObject()
  }
}
