/*
 * Wraps one recovery status string as reporting data: a single-entry map keyed by
 * playback_recovery_status.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Value of the playback_recovery_status field
 */
data class PlaybackRecoveryStatusData(
    val recoveryStatusData: String
) : ReportingData {
    override val data: MutableMap<String, Any> = LinkedHashMap()

    init {
        data[PlaybackRecoveryStatusDataKey.PLAYBACK_RECOVERY_STATUS_DATA] = recoveryStatusData
    }

    companion object PlaybackRecoveryStatusDataKey {
        /**
         * Same text as the PLAYBACK_RECOVERY_STATUS event name.
         */
        const val PLAYBACK_RECOVERY_STATUS_DATA = "playback_recovery_status"
    }
}
