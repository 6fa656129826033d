package com.ixletor.vstb7.heartbeat.internal

/**
 * Processes [concurrencyCall] function.
 *
 * @param concurrencyCall Coroutine that calls the functions related with stream concurrency.
 */
private suspend fun processConcurrencyCall(concurrencyCall: suspend () -> Unit) =
    concurrencyCall()
