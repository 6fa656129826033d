package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger

/**
 * Generic for transmitting tracking data to analytics systems.
 */
interface AnalyticsSession <P, E: Error> {
    /**
     * Reporters for this session.
     */
    var configs: List<AnalyticsReporter.Configuration>

    /**
     * Logger for this session.
     */
    var logger: Logger

    /**
     * States for analytics sessions.
     *
     * Interruptible sessions can be in an [INTERRUPTED] state, while non-interruptible sessions should remain in a started state.
     */
    enum class State {
        /**
         * DownloadSession sets STARTED from start or updateDownloadRequest and STOPPED from stop.
         */
        STARTED,
        /**
         * DownloadSession never enters INTERRUPTED.
         */
        INTERRUPTED,
        /**
         * DownloadSession ignores stop unless the state is STARTED, so stopping twice reports
         * nothing the second time.
         */
        STOPPED,
    }

    /**
     * State for this session.
     */
    var state: State


    /**
     * This indicates the analytics systems for this session have been built and are able to accept analytics events.
     * This should be set to true after the analytics systems have finished building.
     */
    var isAnalyticsSystemConnected: Boolean

    /**
     * Starts this session with [value].
     * This should only be called when an analytics system is available.
     */
    fun start(value: P)

    /**
     * Stops this session with [error].
     * This should only be called when an analytics system is available.
     */
    fun stop(error: E?)
}
