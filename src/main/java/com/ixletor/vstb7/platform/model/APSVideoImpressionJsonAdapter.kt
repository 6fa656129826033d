/*
 * Converts APSVideoImpression to and from a JSON object with the keys "id", "video" and
 * "customExtensions", handing the nested video to Moshi's APSVideo adapter. fromJson records in
 * mask0 which defaultable fields appeared. It builds the object directly when both appeared, or
 * through a cached reflective defaults constructor otherwise. toJson writes all three keys in
 * order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class APSVideoImpressionJsonAdapter(
  moshi: Moshi
): JsonAdapter<APSVideoImpression>() {

  private val options: JsonReader.Options = JsonReader.Options.of(
      "id",
      "video",
      "customExtensions")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      setOf(), "id")

  private val videoAdapter: JsonAdapter<APSVideo> = moshi.adapter(APSVideo::class.java, setOf(),
      "video")

  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      setOf(), "customExtensions")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("APSVideoImpression").append(')') }

  override fun fromJson(reader: JsonReader): APSVideoImpression {
    // Bit 0 tracks id and bit 2 tracks customExtensions, while bit 1 belongs to video, which has
    // no default and so is never cleared.
    var mask0 = -1
    var id: String? = null
    var video: APSVideo? = null
    var customExtensions: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // video must be a non-null object: a JSON null throws here, and a missing key throws when
        // the object is built.
        1 -> video = videoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("video", "video",
            reader)
        2 -> {
          customExtensions = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with id and customExtensions both present, -1 and 0xfffffffe and 0xfffffffb gives
    // 0xfffffffa, the direct path, while with only "video" present mask0 stays -1 and both
    // defaults apply.
    return if (mask0 == 0xfffffffa.toInt()) {
        APSVideoImpression(
            id = id,
            video = video ?: throw Util.missingProperty("video", "video", reader),
            customExtensions = customExtensions
        )
    } else {
      // Some parameters were absent: use the synthetic defaults constructor.
      val localConstructor: Constructor<APSVideoImpression> = this.constructorRef ?:
          APSVideoImpression::class.java.getDeclaredConstructor(String::class.java,
          APSVideo::class.java, Map::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The constructor is found once through getDeclaredConstructor with the defaults signature
      // (the fields, an int mask, the marker) and stored in the @Volatile constructorRef, so
      // concurrent first calls at most repeat the lookup.
      localConstructor.newInstance(
          id,
          video ?: throw Util.missingProperty("video", "video", reader),
          customExtensions,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: APSVideoImpression?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Keys are written even when id or customExtensions is null, and null values are passed on to
    // the nullable adapters.
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("video")
    videoAdapter.toJson(writer, value.video)
    writer.name("customExtensions")
    nullableMapOfStringAnyAdapter.toJson(writer, value.customExtensions)
    writer.endObject()
  }

  @Volatile
  private var constructorRef: Constructor<APSVideoImpression>? = null
}
