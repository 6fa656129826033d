package com.ixletor.vstb7.player.ima.model

import com.ixletor.vstb7.player.ad.cuepoint.AdCuePoint

/**
 * Wraps an IMA cue point as an [AdCuePoint].
 * @param id A String that represents the id of the cue point.
 * @param durationMs A Double representing the cue point's duration.
 * @param startTimeOffsetMs A Double representing the cue point's start/offset time.
 * @param isSkippable A Boolean specifying if the cue point is skippable
 * @param skipOffsetMs A Double representing the cue point's skip offset time
 * @param title A String representing the cue point's title
 */
data class IMAAdCuePoint(
    override val id: String? = null,
    override val durationMs: Double,
    override val startTimeOffsetMs: Double,
    override val isSkippable: Boolean? = null,
    override val skipOffsetMs: Double? = -1.0,
    override val title: String? = null,
) : AdCuePoint
