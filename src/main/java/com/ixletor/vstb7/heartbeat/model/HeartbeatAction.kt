package com.ixletor.vstb7.heartbeat.model

/**
 * Lists possible actions resulting from a Heartbeat API request.
 */
enum class HeartbeatAction {
    /**
     * Constant order fixes ordinal values; reordering changes anything that relies on ordinal().
     */
    GRACEFUL_STOP,
    CONTINUE,
    ABORT_ROAMING,
    ABORT_NOT_ENTITLED,
    ABORT_BLACKOUT
}
