/*
 * Wraps a HeartbeatManagerImpl as a no-argument suspend function that calls its
 * insertStreamRecordOnPlaybackActive.
 */
package com.ixletor.vstb7.heartbeat.internal

/**
 * Referencing to [HeartbeatManagerImpl.insertStreamRecordOnPlaybackActive].
 */
private class InsertOnPlaybackActiveRef(private val receiver: HeartbeatManagerImpl) : suspend () -> Unit {
    override suspend fun invoke() {
        receiver.insertStreamRecordOnPlaybackActive()
    }
}
