/*
 * Performs one heartbeat round: sends the token with an optional bookmark, then branches on the
 * service result. Success clears the failure counter, applies any response body, and schedules the
 * next round; failure increments the counter and defers to failure handling.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.player.Player

internal suspend fun HeartbeatManagerImpl.HeartbeatSyncHandler.syncStep(
    livePlayer: Player,
    player: Player,
) {
    // A bookmark is sent only for non-live playback with recordBookmark enabled; otherwise null is
    // passed.
    val bookmark = if (!livePlayer.isLive &&
        heartbeatManager.context.heartbeatConfiguration.recordBookmark
    ) {
        livePlayer.currentTimeInWindowMs
    } else null
    val response = heartbeatManager.heartbeatService?.run { heartbeat(heartbeatManager.heartbeatToken, bookmark) }
    heartbeatManager.context.logger.trace { "Heartbeat service response: $response" }
    when (response) {
        is Result.Success -> {
            // Reset number of failures on success response
            numberOfHeartbeatFailures = 0
            val heartbeatResponse: HeartbeatResponse? = response.value
            heartbeatResponse?.let {
                updateHeartbeatManagerState(it)
                handleHeartbeatResponseAction(it, livePlayer)
            }
            // Try to schedule next heartbeat request once last one is completed
            heartbeatManager.context.logger.trace { "Scheduling next heartbeat on Success response" }
            scheduleHeartbeatSync()
        }
        is Result.Failure -> {
            // Increase number of failures on fail response
            numberOfHeartbeatFailures += 1
            handleHeartbeatFailure(response.value, player)
        }
        // A null response, as when heartbeatService is null, schedules no further heartbeat from
        // this step.
        null -> {
            // No-op
        }
    }
}
