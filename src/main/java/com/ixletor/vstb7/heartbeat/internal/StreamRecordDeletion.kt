package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.heartbeat.StreamConcurrencyService

/**
 * Deletes concurrent stream record for a particular device from stream concurrency service.
 *
 * @param streamConcurrencyService The concurrency service for deleting record.
 *
 * @return The result of the delete call.
 */
private suspend fun HeartbeatManagerImpl.deleteStreamForDevice(
    streamConcurrencyService: StreamConcurrencyService,
) = streamConcurrencyService.deleteStream(deviceId = context.deviceId)
