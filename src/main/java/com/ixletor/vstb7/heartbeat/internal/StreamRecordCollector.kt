/*
 * Handles each delete result from the stream concurrency service by updating the manager's shared
 * flags. Every emission clears isStreamDeleteInProgress. Only success clears
 * isStreamConcurrencyDeletedRecordNext; a failure is only logged.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for handling the delete result and dealing with the [HeartbeatManagerImpl.isStreamPutInQueue]
 * flag; a queued stream record is inserted once the delete has finished.
 */
private class StreamRecordCollector(
    private val manager: HeartbeatManagerImpl,
    private val service: StreamConcurrencyService,
) : FlowCollector<Result<Unit, Error>> {

    override suspend fun emit(value: Result<Unit, Error>) {
        manager.isStreamDeleteInProgress = false
        when (value) {
            is Result.Failure -> {
                val error = value.value
                manager.context.logger.trace { error.toString() }
            }
            is Result.Success -> {
                manager.context.logger.trace {
                    "Heartbeat stream record deleted when playback state ${manager.player.playbackState}"
                }
                manager.isStreamConcurrencyDeletedRecordNext = false
            }
        }
        // The queued insert runs after a failed delete too, and the flag is cleared only once
        // insertStreamRecord returns.
        if (manager.isStreamPutInQueue) {
            manager.insertStreamRecord(service)
            manager.isStreamPutInQueue = false
        }
    }
}
