/*
 * Checks, on each call, whether a regular live event has reached its end time by comparing the
 * player's current epoch time with the stream end time. At the end it calls the finalizer with an
 * action chosen by the heartbeat configuration. Before the end it only logs the time remaining.
 * Nothing happens when the stream data fails validation.
 */
package com.ixletor.vstb7.heartbeat.internal.live.event.regular

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import java.util.concurrent.TimeUnit

@Suppress("unused")
internal class RegularEventHandler {
    companion object {

        @JvmStatic
        fun handleEvent(
            playerCurrentEpochTimeMs: Long,
            streamData: LiveStreamData,
            heartbeatConfiguration: HeartbeatConfiguration,
            logger: Logger,
            eventFinalizer: (LiveEventFinalizerID) -> Unit,
        ) {
            if (assertValidStreamData(streamData, logger)) {
                val (_, streamEnd) = streamData.streamEndTime!!

                // Equal times count as ended, so the finalizer fires at the exact end millisecond.
                if (playerCurrentEpochTimeMs >= streamEnd!!) {
                    // With this flag set the finalizer gets EVENT_END_ACTION_NONE; otherwise it
                    // gets EVENT_END_ACTION_STOP_PLAYBACK.
                    if (heartbeatConfiguration.stopPlayerOnStreamTimelineEvent) {
                        logger.trace { "End time of regular live event reached. Sending LIVE_EVENT_END and stopping playback." }
                        eventFinalizer(LiveEventFinalizerID.EVENT_END_ACTION_NONE)
                    } else {
                        logger.trace { "End time of regular live event reached. Sending LIVE_EVENT_END with action STOP_PLAYBACK." }
                        eventFinalizer(LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK)
                    }
                } else {
                    val strEventEndTimeInIso8601UTC = epochTimeToIso8601UTCDate(epochTime = streamEnd)
                    // Whole seconds, truncated: an end of 1,000,000 ms and a current time of
                    // 940,500 ms leave 59,500 ms, which is logged as 59.
                    val liveEventDuration = TimeUnit.MILLISECONDS.toSeconds(streamEnd - playerCurrentEpochTimeMs)
                    logger.info { "Regular event will end in $liveEventDuration at $strEventEndTimeInIso8601UTC" }
                }
            }
        }

        private inline fun assertValidStreamData(
            streamData: LiveStreamData,
            logger: Logger,
        ): Boolean {

            // Only the ISO string half of the pair is checked; a null pair or a null or blank
            // string yields false.
            val endTime: Boolean = streamData.streamEndTime?.let {
                !it.first.isNullOrBlank()
            } ?: false

            if (!endTime) logger.trace { "RegularEventHandler: assertion failed - invalid stream end time" }

            return endTime
        }
    }
}
