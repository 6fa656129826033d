/*
 * Holds program timeline metadata with start and end times as pairs of ISO string and epoch
 * milliseconds, and converts it to the public ProgramInfo form.
 */
package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

internal data class InternalProgramInfo(
    var programId: String? = null,
    var programStartTime: Pair<String?, Long?>? = null,
    var programEndTime: Pair<String?, Long?>? = null,
    var isBlackout: Boolean = false,
    var custom: Map<String, Any?>? = null
) : StreamTimelineMetadata {
    /**
     * Builds a new ProgramInfo on every read and keeps only the string part of each time pair.
     */
    val programInfo: ProgramInfo
        get() = ProgramInfo(
            programId = programId,
            programStartTime = programStartTime?.first,
            programEndTime = programEndTime?.first,
            isBlackout = isBlackout,
            custom = custom,
        )
}
