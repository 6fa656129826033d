/*
 * Holds the decoded body of a heartbeat reply. A Moshi-generated adapter maps each JSON key named
 * in @Json onto a nullable property, and any key missing from the payload keeps its default of
 * null. Times are kept as unparsed strings.
 */
package com.ixletor.vstb7.heartbeat.model

import com.ixletor.vstb7.player.event.BlackoutAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeartbeatResponse(
    @Json(name = "heartbeatToken")
    val heartbeatToken: String? = null,

    @Json(name = "blackoutUrl")
    val blackoutUrl: String? = null,

    @Json(name = "blackoutAction")
    val blackoutAction: BlackoutAction? = null,

    @Json(name = "liveStartTime")
    val liveStartTime: String? = null,

    @Json(name = "liveEndTime")
    val liveEndTime: String? = null,

    @Json(name = "pgmId")
    val programId: String? = null,

    @Json(name = "pgmStartTime")
    val programStartTime: String? = null,

    @Json(name = "pgmEndTime")
    val programEndTime: String? = null,

    @Json(name = "pgmBlackout")
    val programBlackout: Boolean? = null,

    @Json(name = "livePlaybackMode")
    val livePlaybackMode: PlaybackMode? = null,

    @Json(name = "heartbeatAction")
    val heartbeatAction: HeartbeatAction? = null,

    @Json(name = "live360Enabled")
    val live360Enabled: Boolean? = null,

    @Json(name = "live360StartTime")
    val live360StartTime: String? = null,

    @Json(name = "live360EndTime")
    val live360EndTime: String? = null,

    @Json(name = "live360ContentId")
    val live360ContentId: String? = null,

    @Json(name = "custom")
    val custom: Map<String, Any?>? = null
)
