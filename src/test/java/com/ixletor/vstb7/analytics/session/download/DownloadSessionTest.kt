/*
 * Checks that download sessions turn download-manager state changes into analytics events for each
 * reporter. A session built by the fixture creates a download session, and `start` reports the
 * request. Each `DownloadSessionsManager.onDownloadStateChanged` call then reports the download's
 * state and percentage to that session. `stop` with an error reports the error last. The
 * assertions show that the session learns its id from the download reported after `start`, so
 * `start` has to come before the state changes.
 */
package com.ixletor.vstb7.analytics.session.download

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest as ExoDownloadRequest
import com.ixletor.vstb7.analytics.AnalyticsFixture
import com.ixletor.vstb7.analytics.model.DownloadRequest
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.session.download.internal.DownloadSessionsManager
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import io.datazoom.sdk.Datazoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadSessionTest {
    private val fixture = AnalyticsFixture()

    /** A download in [state] as the download manager hands it to its listeners. */
    private fun download(state: Int, percent: Float = 0f, id: String = "dl-1") = ExoDownloadAdapter(Download(
        ExoDownloadRequest.Builder(id, Uri.parse("http://127.0.0.1/$id/manifest.mpd")).build(),
        state, 0, 0, C.LENGTH_UNSET.toLong(), Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE,
        DownloadProgress().apply { percentDownloaded = percent }))

    /**
     * The expected event list shows how the state sequence maps to events. Only one
     * `download_inprogress` is expected and it carries 60, so the first DOWNLOADING update at 40
     * percent does not produce it. The STOPPED state produces `download_paused`, and the
     * DOWNLOADING that follows it produces `download_resumed`.
     */
    @Test
    fun aDownloadSessionReportsItsRequestStatesProgressAndError() {
        // Both New Relic and Datazoom receive the events, and both are asserted at the end.
        val session = fixture.session(listOf(fixture.newRelic, fixture.datazoom))
        val downloadSession = session.createDownloadSession()
        downloadSession.start(DownloadRequest(MiscellaneousContent("clip-7", "clip", "Weather", "prov1001", PlayerStreamType.VOD)))

        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_QUEUED))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_DOWNLOADING, 40f))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_DOWNLOADING, 60f))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_STOPPED, 60f))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_DOWNLOADING, 70f))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_COMPLETED, 100f))
        // Stopping with an error produces the last Datazoom event, `download_error`, with the
        // error's message, and a New Relic ERROR event whose errorType is DOWNLOAD_ERROR.
        downloadSession.stop(Error.create(0x40F01, "licence expired"))

        // The id is never passed to `start`, so it can only come from the download given by the
        // state changes.
        assertEquals("dl-1", downloadSession.id)
        assertEquals(listOf("download_request", "download_prepared", "download_started", "download_started",
            "download_inprogress", "download_paused", "download_resumed", "download_completed", "download_error"),
            fixture.datazoomEvents())
        // `single` throws if there is more than one `download_inprogress` event, so this line also
        // asserts that there is exactly one.
        val progress = Datazoom.events.single { it.first == "download_inprogress" }.second
        assertEquals(60f, progress["download_percentage"])
        assertEquals("clip-7", progress["content_id"])
        assertEquals("licence expired", Datazoom.events.last().second["error_message"])
        assertTrue(fixture.newRelicEvent("DOWNLOAD_START") != null && fixture.newRelicEvent("DOWNLOAD_COMPLETED") != null)
        assertTrue(fixture.newRelicEvent("ERROR")!!.contains("errorType=DOWNLOAD_ERROR"))
    }

    /**
     * After REMOVING has been reported as `download_deleted`, a new session for the same request
     * and the same download id reports request, prepared and started again. It is not treated as a
     * continuation of the finished download.
     */
    @Test
    fun aDeletedDownloadDownloadedAgainIsPreparedAgain() {
        val session = fixture.session(listOf(fixture.datazoom))
        val request = DownloadRequest(MiscellaneousContent("clip-8", "clip", "Sports", "prov1001", PlayerStreamType.VOD))
        session.createDownloadSession().start(request)
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_QUEUED, id = "dl-2"))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_COMPLETED, 100f, id = "dl-2"))
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_REMOVING, 100f, id = "dl-2"))

        // This is a second download session from the same analytics session, started only after
        // the first download was removed.
        session.createDownloadSession().start(request)
        DownloadSessionsManager.onDownloadStateChanged(download(Download.STATE_QUEUED, id = "dl-2"))

        assertEquals(listOf("download_request", "download_prepared", "download_started", "download_completed",
            "download_deleted", "download_request", "download_prepared", "download_started"), fixture.datazoomEvents())
    }
}
