package com.ixletor.vstb7.heartbeat.internal.live.programswitch

import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger

/**
 * This class helps to handle the detection of program switch.
 */
internal class LiveProgramSwitchHandler(private val logger: Logger) {
    /**
     * Verifies if the `streamData` is valid for processing the event. This function asserts the following, 
     * and returns `true` valid validations are met; otherwise `false` If:
     *
     *  * [LiveStreamData.eventType] is a live channel (the value is `null`)
     *  * [LiveStreamData.streamStartTime] and
     *  [LiveStreamData.streamEndTime] are not blank
     *
     * @param streamData data representing the current program
     * @return `true` if event should be processed; otherwise `false`
     */
    private fun assertValidStreamData(streamData: LiveStreamData): Boolean {
        // Checks run in order and stop at the first failure, so only one reason is logged per
        // call. A non-null eventType means the content is not a live channel.
        if (streamData.eventType != null) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - the content is not a live channel" }
            return false
        }

        // Only the string form (first) is checked here; the millisecond value used by the caller
        // comes from second.
        val startEpoch: String? = streamData.streamStartTime?.first
        if (startEpoch.isNullOrBlank()) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - invalid stream start time" }
            return false
        }

        val endEpoch: String? = streamData.streamEndTime?.first
        if (endEpoch.isNullOrBlank()) {
            logger.trace { "LiveProgramSwitchHandler: assertion failed - invalid stream end time" }
            return false
        }

        return true
    }

    /**
     * Starts handling live program switch based on the current program's time window available in [LiveStreamData].
     *
     * @param playerCurrentEpochTimeMs The current time of player, represented in milliseconds
     * @param streamData value representing the current program's represents.
     * @param programSwitchFinalizer The callback if a program switch is encountered.
     */
    fun handleProgramSwitch(playerCurrentEpochTimeMs: Long,
                             streamData: LiveStreamData,
                             heartbeatConfiguration: HeartbeatConfiguration,
                             programSwitchFinalizer: (finalizer: LiveEventFinalizerID, isAbortPlayer:Boolean) ->
                             Unit) {

        if (assertValidStreamData(streamData)) {
            // Reached only after validation, so streamEndTime is known to be non-null here.
            val streamEndTime = streamData.streamEndTime!!.second!!

            // Uses >=, so the finalizer fires when the end time is reached exactly. This handler
            // keeps no state, so it fires again on every later call.
            if (playerCurrentEpochTimeMs >= streamEndTime) {
                logger.trace {
                    "End time of live stream reached. " +
                            "Sending LIVE_PROGRAM_END with action START_PLAYBACK and aborting player."
                }
                // The player is aborted only if stopPlayerOnStreamTimelineEvent is true, whatever
                // the log text says.
                programSwitchFinalizer(LiveEventFinalizerID.PROGRAM_END_ACTION_START_PLAYBACK,
                                       heartbeatConfiguration.stopPlayerOnStreamTimelineEvent)
            }
        }
    }
}
