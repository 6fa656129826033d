package com.ixletor.vstb7.analytics.model

/**
 * Type of the ReportingSession.
 */
enum class ReportingSessionType {
    /**
     * REPORTING SESSION EVENT TYPE is the application analytics session.
     */
    APPLICATION,

    /**
     * REPORTING SESSION EVENT TYPE is the player playback analytics session.
     */
    PLAYBACK
}
