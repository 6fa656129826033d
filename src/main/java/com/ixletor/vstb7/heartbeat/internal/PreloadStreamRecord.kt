package com.ixletor.vstb7.heartbeat.internal

/**
 * Inserts stream concurrent record in the preload step.
 */
internal suspend fun HeartbeatManagerImpl.insertStreamRecordInPreload() {
    // Without a concurrency service, preload inserts no record and logs nothing.
    val service = streamConcurrencyService ?: return
    insertStreamRecord(service)
    context.logger.trace { "Inserting stream record in preload step" }
}
