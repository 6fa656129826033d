/*
 * Converts Promo objects to and from JSON objects keyed contentId, catalogType, duration, start,
 * end, skippable, skipOffset and title. fromJson reads the keys in any order into nullable locals
 * and records in a bitmask which defaulted fields were present. When all defaulted fields were
 * present it calls the primary constructor; otherwise it uses a cached reflective defaults
 * constructor. toJson writes all eight fields in a fixed order through the same per-type delegate
 * adapters.
 */
package com.ixletor.vstb7.player.promo

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
Automatically Generated class from Moshi plugin
 */

public class PromoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Promo>() {
  /**
   * The index of each name here is the branch number that selectName returns in fromJson, so a
   * reordering must be matched there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contentId", "catalogType",
      "duration", "start", "end", "skippable", "skipOffset", "title")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "durationMs")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isSkippable")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  @Volatile
  private var constructorRef: Constructor<Promo>? = null

  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Promo").append(')') }

  override fun fromJson(reader: JsonReader): Promo {
    var id: String? = null
    var type: String? = null
    var durationMs: Double? = null
    var startTimeOffsetMs: Double? = null
    var endTimeOffsetMs: Double? = null
    var isSkippable: Boolean? = false
    var skipOffsetMs: Double? = 0.0
    var title: String? = null
    // Starts with all bits set. Bits 5, 6 and 7 match the constructor positions of isSkippable,
    // skipOffsetMs and title and are cleared when those keys are read; a bit still set tells the
    // defaults constructor to use the declared default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are consumed and ignored. A repeated known key simply overwrites the
          // earlier local.
          reader.skipValue()
        }
        0 -> {
          // contentId
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "contentId",
              reader)
        }
        1 -> {
          // catalogType
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "catalogType",
              reader)
        }
        2 -> {
          // duration
          durationMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationMs",
              "duration", reader)
        }
        3 -> {
          // start
          startTimeOffsetMs = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("startTimeOffsetMs", "start", reader)
        }
        4 -> {
          // end
          endTimeOffsetMs = doubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("endTimeOffsetMs", "end", reader)
        }
        5 -> {
          // skippable
          isSkippable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSkippable",
              "skippable", reader)
          // Clears bit 5 (0x20), so 0xffffffff becomes 0xffffffdf.
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // skipOffset
          skipOffsetMs = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skipOffsetMs",
              "skipOffset", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // title
          title = nullableStringAdapter.fromJson(reader)
          // An explicit JSON null title is accepted and still clears bit 7, giving the same null
          // as an absent title.
          mask0 = mask0 and 0xffffff7f.toInt()
        }
      }
    }
    reader.endObject()
    // Equals 0xffffff1f only when bits 5, 6 and 7 (0xe0) were all cleared. For example, input with
    // skippable but no skipOffset or title leaves 0xffffffdf and takes the reflective path.
    if (mask0 == 0xffffff1f.toInt()) {
      // All parameters with default values are present
      return Promo(
          id = id ?: throw Util.missingProperty("id", "contentId", reader),
          type = type ?: throw Util.missingProperty("type", "catalogType", reader),
          durationMs = durationMs ?: throw Util.missingProperty("durationMs", "duration", reader),
          startTimeOffsetMs = startTimeOffsetMs ?: throw
              Util.missingProperty("startTimeOffsetMs", "start", reader),
          endTimeOffsetMs = endTimeOffsetMs ?: throw Util.missingProperty("endTimeOffsetMs", "end",
              reader),
          isSkippable = isSkippable!!,
          skipOffsetMs = skipOffsetMs!!,
          title = title
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Promo> = this.constructorRef ?:
          Promo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Double::class.java, Double::class.java, Double::class.java, Boolean::class.java,
          Double::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Missing required keys throw here. Because bit 6 is still set when skipOffset is absent,
      // skipOffsetMs gets the declared -1.0 and the local 0.0 placeholder is ignored; the trailing
      // null fills the marker parameter.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "contentId", reader),
          type ?: throw Util.missingProperty("type", "catalogType", reader),
          durationMs ?: throw Util.missingProperty("durationMs", "duration", reader),
          startTimeOffsetMs ?: throw Util.missingProperty("startTimeOffsetMs", "start", reader),
          endTimeOffsetMs ?: throw Util.missingProperty("endTimeOffsetMs", "end", reader),
          isSkippable,
          skipOffsetMs,
          title,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: Promo?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is written each time, defaults included, so skippable false and skipOffset -1.0
    // appear in the output even when the input lacked them.
    writer.beginObject()
    writer.name("contentId")
    stringAdapter.toJson(writer, value.id)
    writer.name("catalogType")
    stringAdapter.toJson(writer, value.type)
    writer.name("duration")
    doubleAdapter.toJson(writer, value.durationMs)
    writer.name("start")
    doubleAdapter.toJson(writer, value.startTimeOffsetMs)
    writer.name("end")
    doubleAdapter.toJson(writer, value.endTimeOffsetMs)
    writer.name("skippable")
    booleanAdapter.toJson(writer, value.isSkippable)
    writer.name("skipOffset")
    doubleAdapter.toJson(writer, value.skipOffsetMs)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.endObject()
  }
}
