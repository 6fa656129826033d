package com.ixletor.vstb7.player.offline.model

import androidx.annotation.Keep

/**
 * Holds both durations in seconds, passed through as given without range checks.
 */
@Keep
public data class LicenseInfo(
    /** Remaining duration of the license in seconds. */
    val remainingLicenseDurationInSec : Long,

    /** Remaining duration of playback in seconds. */
    val remainingPlaybackDurationInSec : Long
)
