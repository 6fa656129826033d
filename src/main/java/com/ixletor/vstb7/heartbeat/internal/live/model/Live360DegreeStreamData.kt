package com.ixletor.vstb7.heartbeat.internal.live.model

/**
 * Holds 360 Degree event data information
 *
 * @property streamStartTime Event start time as ISO 8601 UTC date and epoch time (milliseconds)
 * @property streamEndTime Event end time as ISO 8601 UTC date and epoch time (milliseconds)
 */
internal data class Live360DegreeStreamData(
    var streamStartTime: Pair<String?, Long?>? = null,
    var streamEndTime: Pair<String?, Long?>? = null,
)
