/*
 * Turns download-manager state callbacks into analytics events for download sessions. Each
 * callback from the download manager is bound to a session with a matching or still unassigned id.
 * The state change is then checked against the last recorded state for that id and turned into a
 * prepared, started, resumed, paused, stopped, completed, deleted or in-progress event. Events
 * reach every reporter of the application session, but only for sessions whose state is STARTED
 * and whose id matches. For the New Relic reporter, in-progress events are throttled per download
 * id.
 */
package com.ixletor.vstb7.analytics.session.download.internal

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState

@UnstableApi
internal object DownloadSessionsManager : DownloadManager.Listener {
    /**
     * Progress throttle interval for New Relic, read lazily from the first NewRelicConfiguration.
     * While it stays 0 the configuration is read again on each report, and no in-progress event is
     * throttled.
     */
    private var DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC: Long = 0
    private val downloadSessions = mutableListOf<DownloadSession>()
    /**
     * Time in milliseconds of the last in-progress event sent to New Relic, per download id.
     */
    private val progressEventReportingTimeMap = mutableMapOf<String, Long>()

    // Last known state and the state before it, per download id
    private val downloadsCurrentState = mutableMapOf<String, DownloadState>()
    private val downloadsPreviousState = mutableMapOf<String, DownloadState>()

    /**
     * A REMOVING download at this progress counts as deleted rather than stopped.
     */
    private const val DOWNLOAD_COMPLETE_PERCENTAGE = 100.0f

    /**
     * Called before downloadsCurrentState is updated, so downloadsCurrentState still holds the
     * state being left.
     */
    private fun handleDownloadStateChange(download: Download) {
        val sessionId = download.id
        when (download.state) {
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> {
                // Only a transition out of PAUSED counts as a resume
                if (downloadsCurrentState[sessionId] != DownloadState.PAUSED) {
                    // No recorded state, or a state other than PAUSED, counts as a fresh start.
                    // For example, the first DOWNLOADING callback for a new id yields STARTED.
                    reportDownloadSessionEvent(
                        sessionId,
                        DownloadEvent.DOWNLOAD_STARTED.event
                    )
                } else if (downloadsPreviousState[sessionId] == DownloadState.PAUSED) {
                    reportDownloadSessionEvent(
                        sessionId,
                        DownloadEvent.DOWNLOAD_RESUMED.event
                    )
                }

            }
            DownloadState.PAUSED -> {
                reportDownloadSessionEvent(
                    sessionId,
                    DownloadEvent.DOWNLOAD_PAUSED.event
                )
            }
            DownloadState.FAILED -> {
                reportDownloadSessionEvent(
                    sessionId,
                    DownloadEvent.DOWNLOAD_STOPPED.event
                )
            }
            DownloadState.COMPLETED -> {
                reportDownloadSessionEvent(
                    sessionId,
                    DownloadEvent.DOWNLOAD_COMPLETED.event
                )
            }
            DownloadState.REMOVING -> {
                // A REMOVING download is reported as deleted if it had finished, judged by its
                // previous state or by a full progress, and otherwise as stopped.
                if (downloadsPreviousState[sessionId] == DownloadState.COMPLETED || download.progressPercent == DOWNLOAD_COMPLETE_PERCENTAGE) {
                    reportDownloadSessionEvent(
                        sessionId,
                        DownloadEvent.DOWNLOAD_DELETED.event
                    )
                } else {
                    reportDownloadSessionEvent(
                        sessionId,
                        DownloadEvent.DOWNLOAD_STOPPED.event
                    )
                }
                // Once removing we clean up state information so start with a clean slate if re-download is called
                downloadsCurrentState.remove(sessionId)
                downloadsPreviousState.remove(sessionId)
                // The id's sessions are also dropped, so a new download with the same id needs a
                // new session.
                maybePurgeDeadDownloadSessions(sessionId)
            }
            else -> {}
        }

    }

    /**
     * Removes every session whose id equals sessionID. Because of the filter, duplicate sessions
     * are removed as well.
     */
    private fun maybePurgeDeadDownloadSessions(sessionID: String) {
        val deadDownloadSessions =
            downloadSessions.filter { downloadSession ->
                sessionID == downloadSession.id
            }
        downloadSessions.removeAll(deadDownloadSessions)
    }


    private fun reportDownloadSessionEvent(
        sessionID: String,
        eventName: String,
        downloadPercentage: Float = 0.0f
    ) {
        // downloadPercentage is only sent with DOWNLOAD_INPROGRESS events.
        var event = eventName
        downloadSessions.forEach { downloadSession ->
            if (downloadSession.state == AnalyticsSession.State.STARTED && downloadSession.id == sessionID) {
                downloadSession.logger.debug { "Event: $event" }
                // Each reporter is handled on its own. Skipping one for throttling does not stop
                // delivery to the others.
                ApplicationSession.getInstance().analyticsReporters.forEach { analyticsReporter ->
                    if (analyticsReporter is NewRelicAnalyticsReporter){
                        if (DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC == 0L) {
                            val newRelicConfiguration =
                                ApplicationSession.getInstance().configs.filterIsInstance<NewRelicConfiguration>().firstOrNull()
                            newRelicConfiguration?.let {
                                newRelicConfiguration.newRelicEventReportingConfigs?.let { newRelicEventReportingConfigs ->
                                    DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC =
                                        newRelicEventReportingConfigs.downloadProgressReportingIntervalMs
                                }
                            }
                        }

                        // Handle DOWNLOAD_INPROGRESS events with time-based filtering
                        if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                            val currentTime = System.currentTimeMillis()
                            val lastEventTime = progressEventReportingTimeMap[sessionID] ?: 0L

                            // Check if enough time has passed since last DOWNLOAD_INPROGRESS event
                            if (currentTime - lastEventTime < DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC) {
                                return@forEach // Skip this report
                            }

                            // Update the last event time
                            progressEventReportingTimeMap[sessionID] = currentTime
                        } else if (event == DownloadEvent.DOWNLOAD_STOPPED.event ||  event ==  DownloadEvent.DOWNLOAD_COMPLETED.event ||  event ==  DownloadEvent.DOWNLOAD_PAUSED.event ||  event ==  DownloadEvent.DOWNLOAD_DELETED.event) {
                            // Cleanup when STOPPED, COMPLETED, PAUSED, or DELETED
                            progressEventReportingTimeMap.remove(sessionID)
                        }
                    }

                    // A fresh map for each reporter, so the session data is copied and is not
                    // changed by the percentage entry.
                    val eventDataMap = mutableMapOf<String, Any>()
                    eventDataMap.putAll(downloadSession.downloadReportingData)
                    if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                        eventDataMap["download_percentage"] =
                            downloadPercentage
                    }
                    analyticsReporter.reportEvent(
                        event = event,
                        reportingData = eventDataMap
                    )
                }
            }
        }
    }

    /**
     * Keeps two maps per id. An event is emitted only when the state changes, except that repeated
     * DOWNLOADING callbacks emit progress.
     */
    private fun updateDownloadStates(download: Download) {
        val sessionId = download.id
        val currentState = download.state
        if (downloadsCurrentState.containsKey(sessionId)) {
            if(downloadsCurrentState[sessionId] != currentState) {
                // The state being left becomes the previous state before handleDownloadStateChange
                // reads it.
                downloadsCurrentState[sessionId]?.let { state ->
                    downloadsPreviousState.put(sessionId, state)
                }
                handleDownloadStateChange(download)
                // REMOVING is never stored, because handleDownloadStateChange has already deleted
                // this id's entries.
                if (currentState != DownloadState.REMOVING) {
                    downloadsCurrentState[sessionId] = currentState
                }
            } else if (currentState == DownloadState.DOWNLOADING) {
                reportDownloadSessionEvent(
                    sessionID = sessionId,
                    eventName = DownloadEvent.DOWNLOAD_INPROGRESS.event, downloadPercentage = download.progressPercent
                )
            }
        } else {
            // The first callback for an id sends PREPARED before the transition event. For QUEUED
            // or DOWNLOADING, that transition event is then STARTED.
            if (currentState == DownloadState.QUEUED || currentState == DownloadState.DOWNLOADING || currentState == DownloadState.STALE) {
                // prime the download session
                reportDownloadSessionEvent(
                    sessionId,
                    DownloadEvent.DOWNLOAD_PREPARED.event
                )
            }
            handleDownloadStateChange(download)
            if (currentState != DownloadState.REMOVING) {
                downloadsCurrentState[sessionId] = currentState
            }
        }
    }

    /**
     * Returns the session whose id equals contentUrl, or else creates one in STOPPED state and
     * registers it. With a null contentUrl, an existing session whose id is null is reused.
     */
    internal fun newDownloadSession(contentUrl: String? = null): DownloadSession {
        return downloadSessions.firstOrNull { downloadSession -> downloadSession.id == contentUrl }
            ?: DownloadSession(
                ApplicationSession.getInstance().isAnalyticsSystemConnected,
                ApplicationSession.getInstance().configs,
                AnalyticsSession.State.STOPPED,
                ApplicationSession.getInstance().logger
            ).also {
                downloadSessions.add(it)
            }
    }

    override fun onDownloadStateChanged(download: Download) {
        val matchedDownloadSession = downloadSessions.firstOrNull { downloadSession ->
            downloadSession.id == download.id
        }
        if (matchedDownloadSession == null) {
            // try to fill in
            downloadSessions.toList().firstOrNull { downloadSession -> downloadSession.id == null }?.apply {
                id = download.id
            } ?: run {
                // no unassigned sessions available, fire and forget
                updateDownloadStates(download)
                return
            }
        }
        updateDownloadStates(download)
    }

    init {
        // Registration happens on first access of the object, and only if a DownloadManager
        // instance exists at that time.
        DownloadManager.instance?.addListener(this)
    }
}
