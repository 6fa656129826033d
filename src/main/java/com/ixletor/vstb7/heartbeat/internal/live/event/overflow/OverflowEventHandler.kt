/*
 * Advances a live overflow event through its PRE_EVENT, EVENT and POST_EVENT phases by comparing
 * the player's epoch time with the stream's start and end times, moving at most one phase per
 * call. handleEvent dispatches on streamData.overflowMode. Each handler first requires both stream
 * times to have non-blank text. It then either moves overflowMode to the next phase and reports a
 * LiveEventFinalizerID through eventFinalizer, or logs how long remains. Because the mode is
 * changed on the shared streamData, repeated calls walk the phases in order, and null ends the
 * sequence.
 */
package com.ixletor.vstb7.heartbeat.internal.live.event.overflow

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import java.util.concurrent.TimeUnit

internal class OverflowEventHandler {
    internal companion object {
        @JvmStatic
        fun handleEvent(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            // A player time already past the post-slate end still needs three calls to finish:
            // PRE_EVENT to EVENT, EVENT to POST_EVENT, and POST_EVENT to null.
            when (streamData.overflowMode) {
                OverflowMode.PRE_EVENT -> {
                    handleLiveOverflowEventStart(
                        playerCurrentEpochTimeMs,
                        streamData,
                        logger,
                        eventFinalizer
                    )
                }

                OverflowMode.EVENT -> {
                    handleLiveOverflowEventEnd(
                        playerCurrentEpochTimeMs,
                        streamData,
                        logger,
                        eventFinalizer
                    )
                }

                OverflowMode.POST_EVENT -> {
                    handlePostSlateEnd(
                        playerCurrentEpochTimeMs,
                        streamData,
                        heartbeatConfiguration,
                        logger,
                        eventFinalizer
                    )
                }

                // A null mode means there is no overflow event or the event has completed, so
                // nothing is reported.
                null -> {} // do nothing
            }
        }

        /**
         * Only the text part (first) of each time pair is checked here; the handlers then read the
         * epoch part (second) with !!, which throws if that part is null.
         */
        private fun assertValidStreamData(streamData: LiveStreamData, logger: Logger): Boolean {
            val validStreamStartTime =
                streamData.streamStartTime?.first.isNullOrBlank().not()
            if (!validStreamStartTime) {
                logger.trace { "OverflowEventHandler: assertion failed - invalid stream start time" }
            }

            val validStreamEndTime =
                streamData.streamEndTime?.first.isNullOrBlank().not()
            if (!validStreamEndTime) {
                logger.trace { "OverflowEventHandler: assertion failed - invalid stream end time" }
            }

            // Both checks run before they are combined, so a stream missing both times logs two
            // traces. On false, the caller does nothing further.
            return validStreamStartTime && validStreamEndTime
        }

        private fun handleLiveOverflowEventEnd(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (assertValidStreamData(streamData, logger)) {
                val streamEndEpochTimeMs = streamData.streamEndTime!!.second!!
                // Equal times count as reached.
                val isEndTimeReached = playerCurrentEpochTimeMs >= streamEndEpochTimeMs

                if (isEndTimeReached) {
                    logger.trace { "End time of live overflow event reached. Sending LIVE_EVENT_END with action STOP_PLAYBACK." }
                    // The mode is set before the finalizer runs, so the next call goes to the
                    // post-slate check.
                    streamData.overflowMode = OverflowMode.POST_EVENT
                    eventFinalizer.invoke(LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK)
                } else {
                    val iso8601Date = epochTimeToIso8601UTCDate(streamEndEpochTimeMs)
                    // toSeconds truncates, so an end 90,500 ms ahead logs 90.
                    val secondsToEndTime = TimeUnit.MILLISECONDS.toSeconds(streamEndEpochTimeMs - playerCurrentEpochTimeMs)
                    logger.info { "Overflow event will end in $secondsToEndTime at $iso8601Date" }
                }
            }
        }

        private fun handleLiveOverflowEventStart(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (assertValidStreamData(streamData, logger)) {
                val streamStartEpochTimeMs = streamData.streamStartTime!!.second!!
                // As with the end check, an exactly equal time starts the event.
                val isStartTimeReached = playerCurrentEpochTimeMs >= streamStartEpochTimeMs

                if (isStartTimeReached) {
                    logger.trace { "Start time of live overflow event reached. Sending LIVE_EVENT_START with action START_PLAYBACK." }
                    streamData.overflowMode =
                        OverflowMode.EVENT // Update to indicate that the overflow event now started.
                    eventFinalizer.invoke(LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK)
                } else {
                    val iso8601Date = epochTimeToIso8601UTCDate(streamStartEpochTimeMs)
                    // The same truncation applies, so a start 59,999 ms ahead logs 59.
                    val secondsToStartTime = TimeUnit.MILLISECONDS.toSeconds(streamStartEpochTimeMs - playerCurrentEpochTimeMs)
                    logger.info { "Overflow event will start in $secondsToStartTime at $iso8601Date" }
                }
            }
        }

        private fun handlePostSlateEnd(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit
        ) {
            if (assertValidStreamData(streamData, logger)) {
                val streamEndEpochTimeMs = streamData.streamEndTime!!.second!!
                // For example, an end at 1,000,000 ms and a 30,000 ms slate give 1,030,000 ms. A
                // player time of 1,029,999 only logs, while 1,030,000 finishes the event.
                val postSlateEndEpochTimeMs =
                    streamEndEpochTimeMs + heartbeatConfiguration.showPostEventSlateTimeMs // Post slate considered part of the live event, therefore, we use its duration to figure out when the event actually ended.
                val isPostSlateEndTimeReached = playerCurrentEpochTimeMs >= postSlateEndEpochTimeMs

                if (isPostSlateEndTimeReached) {
                    // When stopPlayerOnStreamTimelineEvent is set, the NONE action is reported;
                    // otherwise the STOP_PLAYBACK variant is sent.
                    if (heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                        logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END and stopping playback." }
                        eventFinalizer.invoke(LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE)
                    } else {
                        logger.trace { "End time of post slate reached. Sending OVERFLOW_EVENT_END with action STOP_PLAYBACK.." }
                        eventFinalizer.invoke(LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_STOP_PLAYBACK)
                    }

                    // This is cleared only after the finalizer returns, so later calls take the
                    // null branch and report nothing.
                    streamData.overflowMode = null // Update to indicate that the overflow event is complete and terminating.
                } else {
                    val iso8601Date = epochTimeToIso8601UTCDate(postSlateEndEpochTimeMs)
                    val secondsToEndTime = TimeUnit.MILLISECONDS.toSeconds(postSlateEndEpochTimeMs - playerCurrentEpochTimeMs)
                    logger.info { "Post slate will end in $secondsToEndTime at $iso8601Date" }
                }
            }
        }
    }
}
