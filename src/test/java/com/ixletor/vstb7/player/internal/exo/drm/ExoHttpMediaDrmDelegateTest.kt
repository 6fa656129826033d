/*
 * Checks that ExoHttpMediaDrmDelegate keeps two simultaneous key requests apart when a DRMDelegate
 * answers them asynchronously. The delegate does not answer; it queues each callback. Two pool
 * threads each block in executeKeyRequest with different one-byte request data. Each thread must
 * get back exactly the bytes given to its own callback, never the other request's bytes and never
 * the server's "http" body.
 */
package com.ixletor.vstb7.player.internal.exo.drm

import androidx.media3.common.C
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.drm.ExoMediaDrm
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.respond
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoHttpMediaDrmDelegateTest {

    @Test
    fun concurrentKeyRequestsEachGetTheirOwnDelegateResponse() {
        val callbacks = LinkedBlockingQueue<Callback<ByteArray, Error>>()
        val delegate = object : DRMDelegate {
            override fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
                callbacks.put(callback)
            }
        }
        LocalHttpServer { it.respond(200, "http") }.use { server ->
            val drm = ExoHttpMediaDrmDelegate("https://content", server.url("/licence"), DefaultHttpDataSource.Factory(), delegate)
            val threads = Executors.newFixedThreadPool(2)
            // Each call submits a blocking executeKeyRequest to the pool; its Future completes
            // only once the matching callback is completed.
            val keys = { data: Byte -> threads.submit<ByteArray> { drm.executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest(byteArrayOf(data), "")) } }

            val video = keys(1)
            // The test polls for the callback right after each submit, which ties each callback to
            // its own request. If the poll times out, it returns null.
            val videoCallback = callbacks.poll(10, SECONDS)
            val audio = keys(2)
            val audioCallback = callbacks.poll(10, SECONDS)
            // The audio request is still waiting while the video callback completes, so mixed-up
            // routing would show up here.
            videoCallback.complete("video".toByteArray(), null)
            assertEquals("video", video.get(10, SECONDS).decodeToString())
            audioCallback.complete("audio".toByteArray(), null)
            assertEquals("audio", audio.get(10, SECONDS).decodeToString())
            threads.shutdown()
        }
    }
}
