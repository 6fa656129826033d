/*
 * Wraps a HeartbeatManagerImpl as a no-argument suspend function that calls its
 * deleteStreamRecordOnPlaybackInactive.
 */
package com.ixletor.vstb7.heartbeat.internal

/**
 * Referencing to [HeartbeatManagerImpl.deleteStreamRecordOnPlaybackInactive].
 */
private class DeleteOnPlaybackInactiveRef(private val receiver: HeartbeatManagerImpl) : suspend () -> Unit {
    override suspend fun invoke() {
        receiver.deleteStreamRecordOnPlaybackInactive()
    }
}
