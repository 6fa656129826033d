/*
 * Converts QualityOfExperienceTrackingData to and from a JSON object whose keys "enable" and
 * "threshold" map to the enableQualityOfExperienceTracking and playbackSessionMonitoringThresholds
 * properties. The options table holds the two keys in a fixed order, so selectName returns an
 * index into it and fromJson branches on that index. Each value is handed to an adapter obtained
 * from Moshi. A missing or null "enable" is an error, while "threshold" may be absent. Writing
 * emits the same two keys in the same order, so output reads back through fromJson.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for QualityOfExperienceTrackingData so that
 * "enableQualityOfExperienceTracking" is read from the JSON field "enable".
 */
internal class QualityOfExperienceTrackingDataJsonAdapter(moshi: Moshi) : JsonAdapter<QualityOfExperienceTrackingData>() {
    /**
     * The order here sets the branch numbers in fromJson: "enable" is 0 and "threshold" is 1.
     */
    private val options = JsonReader.Options.of("enable", "threshold")
    private val booleanAdapter = moshi.adapter<Boolean>(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "enableQualityOfExperienceTracking"
    )
    private val nullablePlaybackSessionMonitoringThresholdAdapter =
        moshi.adapter<PlaybackSessionMonitoringThreshold?>(
            PlaybackSessionMonitoringThreshold::class.java,
            emptySet(),
            "playbackSessionMonitoringThresholds"
        )

    /**
     * The text is always "GeneratedJsonAdapter(QualityOfExperienceTrackingData)"; 53 is only the
     * builder's starting capacity.
     */
    override fun toString(): String {
        return buildString(53) {
            append("GeneratedJsonAdapter(")
            append("QualityOfExperienceTrackingData")
            append(')')
        }
    }

    override fun fromJson(reader: JsonReader): QualityOfExperienceTrackingData {
        reader.beginObject()
        // Null here means the key has not been seen yet, which is how a missing "enable" is
        // detected after the loop; a repeated key simply overwrites the earlier value.
        var enableQualityOfExperienceTracking: Boolean? = null
        var playbackSessionMonitoringThresholds: PlaybackSessionMonitoringThreshold? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // enableQualityOfExperienceTracking (from "enable")
                    enableQualityOfExperienceTracking = booleanAdapter.fromJson(reader)
                    // An explicit JSON null for "enable" fails here at once, which is reported
                    // differently from the key being absent altogether.
                    if (enableQualityOfExperienceTracking == null) {
                        throw Util.unexpectedNull(
                            "enableQualityOfExperienceTracking",
                            "enable",
                            reader
                        )
                    }
                }
                1 -> {
                    // playbackSessionMonitoringThresholds (from "threshold")
                    playbackSessionMonitoringThresholds =
                        nullablePlaybackSessionMonitoringThresholdAdapter.fromJson(reader)
                }
                -1 -> {
                    // For unknown keys, skipName drops the name and skipValue consumes the whole
                    // value, nested objects included, so the loop stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The elvis throws only when "enable" never appeared; "threshold" is passed through as
        // read, and is null when absent.
        return QualityOfExperienceTrackingData(
            enableQualityOfExperienceTracking = enableQualityOfExperienceTracking
                ?: throw Util.missingProperty(
                    "enableQualityOfExperienceTracking",
                    "enable",
                    reader
                ),
            playbackSessionMonitoringThresholds = playbackSessionMonitoringThresholds
        )
    }

    /**
     * A null value is rejected; callers that need to write null wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: QualityOfExperienceTrackingData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The names must match the options table so that fromJson can read this output back.
        writer.name("enable")
        booleanAdapter.toJson(writer, value_.enableQualityOfExperienceTracking)
        writer.name("threshold")
        nullablePlaybackSessionMonitoringThresholdAdapter.toJson(
            writer,
            value_.playbackSessionMonitoringThresholds
        )
        writer.endObject()
    }
}
