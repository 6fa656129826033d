package com.ixletor.vstb7.heartbeat.internal

/**
 * Deletes the stream concurrency record when the stream has ended.
 */
internal suspend fun HeartbeatManagerImpl.deleteStreamRecordOnStreamEnded() {
    // A stream end is handled the same way as playback becoming inactive.
    deleteStreamRecordOnPlaybackInactive()
}
