package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.heartbeat.model.OverflowMode

/**
 * Used for storing live event stream data
 * @param streamStartTime Event start time as ISO 8601 UTC date and epoch time (milliseconds)
 * @param streamEndTime Event end time as ISO 8601 UTC date and epoch time (milliseconds)
 * @param eventType type of event
 */
internal data class LiveStreamData(
    var streamStartTime: Pair<String?, Long?>? = null,
    var streamEndTime: Pair<String?, Long?>? = null,
    var eventType: String? = null,
    var overflowMode: OverflowMode? = null,
)
