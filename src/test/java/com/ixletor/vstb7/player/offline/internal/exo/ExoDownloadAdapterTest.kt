/*
 * Wraps media3 Download objects in ExoDownloadAdapter and checks what it reads from the request's
 * data bytes and from the download state. The data is a JSON object with app metadata under
 * APP_METADATA and a base64 key set id under OFFLINE_KEYSET. The adapter decodes both and maps
 * media3 states onto DownloadState.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.toBase64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoDownloadAdapterTest {

    /**
     * Only the request data and the state vary. Times are 0, content length is unset, there is no
     * stop or failure reason, and progress is empty.
     */
    private fun adapterFor(data: ByteArray, state: Int) = ExoDownloadAdapter(Download(
        DownloadRequest.Builder("id", Uri.parse("http://127.0.0.1/id/manifest.mpd")).setData(data).build(),
        state, 0, 0, C.LENGTH_UNSET.toLong(), Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE, DownloadProgress()))

    @Test
    fun storedMetadataAndBase64KeySetIdAreReadBack() {
        // The bytes include zero, a negative value and the top of the signed range, so the base64
        // round trip must keep every byte exactly.
        val keySetId = byteArrayOf(0, 1, -2, 127)
        val data = JSONObject().put(APP_METADATA, "app data").put(OFFLINE_KEYSET, keySetId.toBase64()).toString()
        val adapter = adapterFor(data.toByteArray(), Download.STATE_STOPPED)

        assertEquals("app data", adapter.metadata)
        assertArrayEquals(keySetId, adapter.keySetID)
        assertEquals(DownloadState.PAUSED, adapter.state)
    }

    @Test
    fun dataThatIsNotJsonLeavesNoMetadataAndNoKeySetId() {
        // Data that does not parse gives empty metadata and a zero-length key set id rather than
        // an error. STATE_RESTARTING is reported as QUEUED, just as STATE_STOPPED above is
        // reported as PAUSED.
        val adapter = adapterFor("not json".toByteArray(), Download.STATE_RESTARTING)

        assertEquals("", adapter.metadata)
        assertEquals(0, adapter.keySetID.size)
        assertEquals(DownloadState.QUEUED, adapter.state)
    }
}
