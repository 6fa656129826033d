/*
 * Tracks one download for analytics by merging the request's content, source, container, journey
 * and location data into one map and reporting through the application session's reporters. start
 * records the request, marks the session started and sends a download-request event.
 * updateDownloadRequest does the same merge without reporting. stop sends a download-error event
 * only when it gets an error, and only after a request was recorded while the session was started.
 * Every call returns early while isAnalyticsSystemConnected is false, and reporting requires
 * ApplicationSession.instance to exist.
 */
package com.ixletor.vstb7.analytics.session.download

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.DownloadError
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.model.DownloadRequest
import com.ixletor.vstb7.analytics.model.MediaRequest
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger

/**
 * Exposes operations for notifying reportable download events to an Analytics System.
 */
@UnstableApi
class DownloadSession internal constructor(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<AnalyticsReporter.Configuration>,
    override var state: AnalyticsSession.State,
    override var logger: Logger
) : AnalyticsSession<DownloadRequest, Error> {
    /**
     * Needed by stop to build the error payload; stop checks isInitialized before using it.
     */
    private lateinit var mediaRequest: MediaRequest
    internal var id: String? = null
    /**
     * Never cleared: keys from an earlier request stay unless a later request overwrites them.
     */
    internal val downloadReportingData: MutableMap<String, Any> = mutableMapOf()

    /**
     * Updates a download request for the Analytics System.
     */
    fun updateDownloadRequest(request: DownloadRequest) {
        if (!isAnalyticsSystemConnected) return

        state = AnalyticsSession.State.STARTED
        mediaRequest = request

        // Later putAll calls win on duplicate keys, so a key present in both content and location
        // ends up with the location value.
        downloadReportingData.putAll(request.content.data)
        request.playbackSource?.run { downloadReportingData.putAll(this.data) }
        request.container?.run { downloadReportingData.putAll(this.data) }
        request.userJourney?.run { downloadReportingData.putAll(this.data) }
        request.location?.run { downloadReportingData.putAll(this.data) }
    }

    override fun start(value: DownloadRequest) {
        if (!isAnalyticsSystemConnected) return

        state = AnalyticsSession.State.STARTED
        mediaRequest = value

        downloadReportingData.putAll(value.content.data)
        value.playbackSource?.run { downloadReportingData.putAll(this.data) }
        value.container?.run { downloadReportingData.putAll(this.data) }
        value.userJourney?.run { downloadReportingData.putAll(this.data) }
        value.location?.run { downloadReportingData.putAll(this.data) }

        // Report the download request event
        ApplicationSession.instance.analyticsReporters.forEach { reporter ->
            reporter.reportEvent(
                DownloadEvent.DOWNLOAD_REQUEST.event,
                downloadReportingData
            )
        }
    }

    override fun stop(error: Error?) {
        // Ignored unless connected, a request was recorded and the state is STARTED; otherwise
        // state is left unchanged.
        if (!isAnalyticsSystemConnected || !::mediaRequest.isInitialized || state != AnalyticsSession.State.STARTED) return

        // Without an error, stop only moves to STOPPED and reports nothing; with one, the error
        // code is sent in hex form alongside the request's data.
        error?.run {
            val downloadError = DownloadError(
                mediaRequest.content,
                mediaRequest.playbackSource,
                mediaRequest.container,
                mediaRequest.userJourney,
                mediaRequest.location,
                ErrorUtils.hexErrorCode(this),
                this.errorMessage,
                this.contextDescription,
                this.internalError
            )
            ApplicationSession.instance.analyticsReporters.forEach { reporter ->
                reporter.reportEvent(
                    DownloadEvent.DOWNLOAD_ERROR.event,
                    downloadError.data
                )
            }
        }

        state = AnalyticsSession.State.STOPPED
    }
}
