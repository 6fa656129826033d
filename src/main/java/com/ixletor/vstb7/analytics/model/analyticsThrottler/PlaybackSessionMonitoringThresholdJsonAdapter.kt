/*
 * Converts PlaybackSessionMonitoringThreshold to and from a JSON object with the optional keys
 * "vod" and "live". Both fields go through one nullable Long adapter, so an absent key and an
 * explicit null both decode to null without error.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PlaybackSessionMonitoringThresholdJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PlaybackSessionMonitoringThreshold>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "vod", "live"
  )

  /**
   * javaObjectType asks for the boxed Long, which lets the adapter carry null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
      Long::class.javaObjectType, emptySet(),
          "vodThresholdSec"
  )

  override fun toString(): String = buildString(56) {
    append("GeneratedJsonAdapter(").append("PlaybackSessionMonitoringThreshold").append(')')
  }

  override fun fromJson(reader: JsonReader): PlaybackSessionMonitoringThreshold {
    var vodThresholdSec: Long? = null
    var liveThresholdSec: Long? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A repeated "vod" key keeps the last value read.
          vodThresholdSec = nullableLongAdapter.fromJson(reader)
        }

        1 -> {
          liveThresholdSec = nullableLongAdapter.fromJson(reader)
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No field is required here, so {} yields a threshold with both values null.
    return PlaybackSessionMonitoringThreshold(
        vodThresholdSec = vodThresholdSec,
        liveThresholdSec = liveThresholdSec
    )
  }

  override fun toJson(writer: JsonWriter, value: PlaybackSessionMonitoringThreshold?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("vod")
    // Whether a null value still writes "vod" or "live" depends on the writer's serializeNulls
    // setting.
    nullableLongAdapter.toJson(writer, value.vodThresholdSec)

    writer.name("live")
    nullableLongAdapter.toJson(writer, value.liveThresholdSec)

    writer.endObject()
  }
}
