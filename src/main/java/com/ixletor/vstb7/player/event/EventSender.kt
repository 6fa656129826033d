/*
 * Receiver for timeline events; the default send body does nothing unless overridden.
 */
package com.ixletor.vstb7.player.event

interface EventSender {

    /**
     * Send event. No action.
     */
    fun send(streamTimelineEvent: StreamTimelineEvent,
             suggestedAction: Action,
             streamTimelineMetadata: StreamTimelineMetadata? = null) {
    }
}
