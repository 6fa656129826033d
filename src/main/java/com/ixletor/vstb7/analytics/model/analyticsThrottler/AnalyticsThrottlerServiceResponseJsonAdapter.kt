/*
 * Converts AnalyticsThrottlerServiceResponse to and from a JSON object whose only field is "qoe".
 * Decoding that object is delegated to the QualityOfExperienceTrackingData adapter, and any other
 * keys are skipped.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AnalyticsThrottlerServiceResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<AnalyticsThrottlerServiceResponse>() {
  /**
   * With a single name, selectName returns 0 for "qoe" and -1 for anything else.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("qoe")

  private val qualityOfExperienceTrackingDataAdapter: JsonAdapter<QualityOfExperienceTrackingData> =
      moshi.adapter(QualityOfExperienceTrackingData::class.java, emptySet(),
          "qualityOfExperienceTrackingData")

  override fun toString(): String = buildString(55) {
    append("GeneratedJsonAdapter(").append("AnalyticsThrottlerServiceResponse")
        .append(')')
  }

  override fun fromJson(reader: JsonReader): AnalyticsThrottlerServiceResponse {
    var qualityOfExperienceTrackingData: QualityOfExperienceTrackingData? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // "qoe": null throws here, even though the local variable is nullable.
        0 -> qualityOfExperienceTrackingData =
          qualityOfExperienceTrackingDataAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("qualityOfExperienceTrackingData", "qoe", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A response without a "qoe" key, such as {}, throws missingProperty instead of returning a
    // default.
    return AnalyticsThrottlerServiceResponse(
        qualityOfExperienceTrackingData = qualityOfExperienceTrackingData ?:
        throw Util.missingProperty("qualityOfExperienceTrackingData", "qoe", reader)
    )
  }

  /**
   * Throws on a null value; wrap the adapter with nullSafe() to allow writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: AnalyticsThrottlerServiceResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("qoe")
    qualityOfExperienceTrackingDataAdapter.toJson(writer, value.qualityOfExperienceTrackingData)
    writer.endObject()
  }
}
