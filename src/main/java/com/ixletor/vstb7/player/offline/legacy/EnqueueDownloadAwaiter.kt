/*
 * Suspends the caller until the adapter's downloadEnqueuContinuation yields a Boolean, then
 * returns it.
 */
package com.ixletor.vstb7.player.offline.legacy

internal class EnqueueDownloadAwaiter(private val adapter: ExoDownloadManagerAdapter) {

    suspend fun await(): Boolean {
        return adapter.downloadEnqueuContinuation.receive()
    }
}
