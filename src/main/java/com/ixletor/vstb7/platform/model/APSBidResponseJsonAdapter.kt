/*
 * Converts APSBidResponse to and from a JSON object through Moshi, mapping extension to "ext",
 * currency to "cur", seatBids to "seatbid", and id and instrPixelURL to keys of the same name.
 * Reading collects values into locals as keys arrive, in any order, and builds the object only
 * after the JSON object closes. Writing emits all five keys in a fixed order. Every property is
 * required and non-null, so a JSON null or an absent key ends reading with an exception.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class APSBidResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<APSBidResponse>() {
  /**
   * Key order fixes the indexes that selectName returns, so the when branches in fromJson depend
   * on it, and reordering keys means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ext", "cur",
      "instrPixelURL", "id", "seatbid")

  private val aPSResponseExtensionAdapter: JsonAdapter<APSResponseExtension> =
      moshi.adapter(APSResponseExtension::class.java, emptySet(), "extension")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "currency")

  /**
   * Built from a parameterized List<APSSeatBid> type, so Moshi resolves the element conversion
   * through its adapter for APSSeatBid.
   */
  private val listOfAPSSeatBidAdapter: JsonAdapter<List<APSSeatBid>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, APSSeatBid::class.java), emptySet(),
      "seatBids")

  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("APSBidResponse").append(')') }

  public override fun fromJson(reader: JsonReader): APSBidResponse {
    reader.beginObject()
    var extension: APSResponseExtension? = null
    var currency: String? = null
    var instrPixelURL: String? = null
    var id: String? = null
    var seatBids: List<APSSeatBid>? = null
    // A key seen twice keeps its last value, because each branch simply overwrites its local.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws at once and names both the Kotlin property and the JSON
          // key, instead of surfacing later as a missing property.
          extension = aPSResponseExtensionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "extension", "ext", reader)
        }
        1 -> {
          currency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currency", "cur",
              reader)
        }
        2 -> {
          instrPixelURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "instrPixelURL", "instrPixelURL", reader)
        }
        3 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        4 -> {
          seatBids = listOfAPSSeatBidAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seatBids",
              "seatbid", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, and the first such property in argument
    // order raises the missing-property error.
    return APSBidResponse(
        extension = extension ?: throw Util.missingProperty("extension", "ext", reader),
        currency = currency ?: throw Util.missingProperty("currency", "cur", reader),
        instrPixelURL = instrPixelURL ?: throw Util.missingProperty("instrPixelURL",
            "instrPixelURL", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        seatBids = seatBids ?: throw Util.missingProperty("seatBids", "seatbid", reader)
    )
  }

  /**
   * Null is rejected rather than written as JSON null, so callers who want null output must use
   * the nullSafe wrapper.
   */
  public override fun toJson(writer: JsonWriter, value_: APSBidResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ext")
    aPSResponseExtensionAdapter.toJson(writer, value_.extension)
    writer.name("cur")
    stringAdapter.toJson(writer, value_.currency)
    writer.name("instrPixelURL")
    stringAdapter.toJson(writer, value_.instrPixelURL)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("seatbid")
    listOfAPSSeatBidAdapter.toJson(writer, value_.seatBids)
    writer.endObject()
  }
}
