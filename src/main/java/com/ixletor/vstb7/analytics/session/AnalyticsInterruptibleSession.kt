package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.error.Error

/**
 * Marks an [AnalyticsSession] which can be interrupted.
 *
 * A session interruption is a temporary stopping and resuming of the current session with preservation of state information.
 */
internal interface AnalyticsInterruptibleSession<P, E: Error, Q>: AnalyticsSession<P, E> {
    /**
     * Call this to notify session to enter interruption mode.
     */
    fun interruptStart(value: Q)

    /**
     * Call this to notify session to exit interruption mode.
     */
    fun interruptEnd(value: Q)
}
