package com.ixletor.vstb7.heartbeat.internal.live.threesixtydegree

import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.logging.Logger
import kotlin.properties.Delegates

/**
 * This class handles 360-degree stream on player's timeline
 */
internal class Live360DegreeStreamHandler {
    /**
     * `true` if 360 degree stream becomes available in player's timeline; `false` if becomes unavailable
     */
    private var streamStateObserver: Boolean by Delegates.observable(false) {
        // The observable runs on every assignment, including the same value. So the flag is also
        // reset to false and reflects only the latest assignment.
        _, oldStreamState: Boolean, newStreamState: Boolean ->
        if (oldStreamState != newStreamState) {
            isStreamStateChanged = true
        } else {
            isStreamStateChanged = false
        }
    }

    /**
     * Indicate if stream state has changed
     */
    var isStreamStateChanged: Boolean = false


    /**
     * Starts handling the stream based on the current program's time window available through [streamData].
     *
     * @param playerCurrentEpochTimeMs The current time of player, represented in milliseconds
     * @param streamData value representing the current program's represents.
     * @param logger as an instance of the project logger
     * @param streamFinalizer The callback if the stream availability changes
     */
    fun handleStream(playerCurrentEpochTimeMs: Long, streamData: Live360DegreeStreamData, logger: Logger,
                     streamFinalizer: (isStreamStarted: Boolean) -> Unit) {
        // With invalid data, the state is left as it was and no callback fires.
        if (assertValid360DegreeStreamData(streamData, logger)) {
            val streamStartTime = streamData.streamStartTime!!.second!!
            val streamEndTime = streamData.streamEndTime!!.second!!

            // The window is half-open, [start, end). For example, with start 1000 and end 2000, a
            // time of 1000 or 1999 is available, but 2000 is not.
            if (playerCurrentEpochTimeMs >= streamStartTime && playerCurrentEpochTimeMs < streamEndTime) {
                streamStateObserver = true
            } else {
                streamStateObserver = false
            }

            // The state starts as false, so a first call inside the window reports true. A first
            // call outside the window reports nothing.
            if (isStreamStateChanged) {
                logger.trace { "360 Stream availability has changed to: $streamStateObserver" }
                streamFinalizer(streamStateObserver)
            }
        }
    }

    companion object {
        /**
         * Verifies if the `streamData` is valid for processing the event. This function asserts the following,
         * and returns `true` valid validations are met; otherwise `false` If:
         *
         *  * [Live360DegreeStreamData.streamStartTime] and [Live360DegreeStreamData.streamEndTime] are not blank.
         *
         * @param streamData data representing the current stream
         * @param logger as an instance of the project logger
         * @return `true` if event should be processed; otherwise `false`
         */
        @JvmStatic
        fun assertValid360DegreeStreamData(streamData: Live360DegreeStreamData, logger: Logger): Boolean {
            // There is no early return, so both a bad start time and a bad end time get logged.
            var startValid: Boolean
            var endValid: Boolean

            val startEpoch: String? = streamData.streamStartTime?.first
            startValid = !startEpoch.isNullOrBlank()

            if (!startValid) {
                logger.trace { "Live360DegreeStreamHandler: assertion failed - invalid stream start time" }
            }

            val endEpoch: String? = streamData.streamEndTime?.first
            endValid = !endEpoch.isNullOrBlank()

            if (!endValid) {
                logger.trace { "Live360DegreeStreamHandler: assertion failed - invalid stream end time" }
            }

            return startValid && endValid
        }
    }
}
