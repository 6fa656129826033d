/*
 * Public program timeline metadata with start and end times as plain strings; InternalProgramInfo
 * builds it from its own fields.
 */
package com.ixletor.vstb7.heartbeat.internal.live.model

import com.ixletor.vstb7.player.event.StreamTimelineMetadata

data class ProgramInfo(
    var programId: String? = null,
    var programStartTime: String? = null,
    var programEndTime: String? = null,
    var isBlackout: Boolean = false,
    var custom: Map<String, Any?>? = null
) : StreamTimelineMetadata
