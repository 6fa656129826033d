/*
 * Tracks one playback at a time for analytics, moving a shared state through STARTED, INTERRUPTED
 * and STOPPED and sending each event and metadata map to the reporters in
 * ApplicationSession.instance.analyticsReporters. Conviva and Datazoom get per-session reporter
 * instances created in start, and calls for those providers go to these instances instead of the
 * registered reporters. start must run before addMetadata, attachPlayer, interruptStart and stop,
 * since each checks the state and otherwise does nothing; interruptEnd acts only after
 * interruptStart. Every public call except updateMetadata also does nothing while
 * isAnalyticsSystemConnected is false.
 */
package com.ixletor.vstb7.analytics.session.playback

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.MediaRequest
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.datazoom.internal.DatazoomAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.npaw.internal.NPAWAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsInterruptibleSession
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.AnalyticsSessionMetadataPublisher
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.Player

/**
 * [PlaybackSession] is responsible for reporting playback sessions for analytics.
 *
 * - To track a playback session, call [start] with a [PlaybackRequest].
 * - To track key milestones (e.g. pause/resume, buffer), call [interruptStart].
 * - To resume tracking after a milestone (e.g. just before player start), call [interruptEnd].
 * - To track subsequent playback sessions, you must first call [stop] before calling [start] again with a new [PlaybackRequest].
 */
@UnstableApi
public class PlaybackSession internal constructor(
    override var isAnalyticsSystemConnected: Boolean,
    override var configs: List<AnalyticsReporter.Configuration>,
    override var state: AnalyticsSession.State,
    override var logger: Logger,
) : AnalyticsInterruptibleSession<PlaybackRequest, Error, CustomEvent>, PlayerResolver, AnalyticsSessionMetadataPublisher {

    /**
     * Created in start when configs list CONVIVA and replaced on each later start; while null,
     * Conviva calls are dropped through the safe calls.
     */
    private var convivaAnalyticsReporter: ConvivaAnalyticsReporter? = null
    private var datazoomAnalyticsReporter: DatazoomAnalyticsReporter? = null
    /**
     * Kept from start so stop can build a PlaybackError; stop returns early while it is null, and
     * stop does not clear it.
     */
    private var mediaRequest: MediaRequest? = null

    //region event reporting
    private fun reportCustomEvent(event: CustomEvent) {
        reportEvent(event.event, event.attributes)
    }

    private fun reportEvent(event: String, reportingData: Map<String, Any>? = null) {
        // Each registered reporter gets the event once, but CONVIVA and DATAZOOM entries are
        // redirected to this session's own instances, so if start did not create one (provider
        // missing from configs) that provider gets nothing.
        ApplicationSession.instance.analyticsReporters.forEach { reporter ->
            when (reporter.provider) {
                AnalyticsReporter.Provider.CONVIVA -> {
                    convivaAnalyticsReporter?.reportEvent(event, reportingData, ReportingSessionType.PLAYBACK)
                }
                AnalyticsReporter.Provider.DATAZOOM -> {
                    datazoomAnalyticsReporter?.reportEvent(event, reportingData, ReportingSessionType.PLAYBACK)
                }
                else -> {
                    reporter.reportEvent(event, reportingData, ReportingSessionType.PLAYBACK)
                }
            }
        }
    }
    //endregion

    //region Metadata
    private fun reportMetadata(metadata: Map<String, Any>?) {
        ApplicationSession.instance.analyticsReporters.forEach { reporter ->
            sendPlaybackMetadataToReporter(metadata, reporter)
        }
    }

    /**
     * Same provider routing as reportEvent, applied to metadata for a single reporter.
     */
    private fun sendPlaybackMetadataToReporter(metadata: Map<String, Any>?, reporter: AnalyticsReporter) {
        when (reporter.provider) {
            AnalyticsReporter.Provider.CONVIVA -> {
                convivaAnalyticsReporter?.reportMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
            AnalyticsReporter.Provider.DATAZOOM -> {
                datazoomAnalyticsReporter?.reportMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
            else -> {
                reporter.reportMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
        }
    }
    //endregion

    /**
     * Adds additional metadata to the currently active playback session.
     *
     * This method must be called **after** [start] has successfully initiated the session.
     ***/
    override fun addMetadata(metadata: Map<String, Any>) {
        // Ignored before start, after stop and also while INTERRUPTED, so metadata added during a
        // pause or buffer is lost.
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            reportMetadata(metadata)
        }
    }

    /**
     * This method must be called **after** [start] and before [stop].
     */
    override fun attachPlayer(player: Player) {
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            // Iterates configs rather than the registered reporter list; NPAW and NewRelic are
            // called on the type itself, not on a per-session instance, and providers other than
            // these four are not handled.
            configs.forEach {
                when (it.provider) {
                    AnalyticsReporter.Provider.CONVIVA -> {
                        convivaAnalyticsReporter?.attachPlayer(player)
                    }
                    AnalyticsReporter.Provider.DATAZOOM -> {
                        datazoomAnalyticsReporter?.attachPlayer(player)
                    }
                    AnalyticsReporter.Provider.NPAW -> {
                        NPAWAnalyticsReporter.attachPlayer(player)
                    }
                    AnalyticsReporter.Provider.NEWRELIC -> {
                        NewRelicAnalyticsReporter.attachPlayer(player)
                    }
                }
            }
        }
    }

    /**
     * You should call this method only **after** [start] is called with a [PlaybackRequest].
     * Use this method to track playback session error or normally closed playback session.
     * @param error - An [Error] used mostly for reporting. you can use `null` to report a graceful closure.
     */
    override fun stop(error: Error?) {
        // An interrupted session cannot be stopped: stop while INTERRUPTED returns without
        // changing state, so interruptEnd must come first.
        if (!isAnalyticsSystemConnected || mediaRequest == null || state != AnalyticsSession.State.STARTED) {
            return
        }

            // With an error, a PLAYBACK_ERROR event carries the request's context plus the error's
            // hex code, message and description; with null, the Conviva and NPAW playback sessions
            // are reset instead and no event is sent.
            error?.let {
                PlaybackError(
                        content = mediaRequest!!.content,
                        playbackSource = mediaRequest!!.playbackSource,
                        container = mediaRequest!!.container,
                        userJourney = mediaRequest!!.userJourney,
                        location = mediaRequest!!.location,
                        code = ErrorUtils.hexErrorCode(it),
                        message = it.errorMessage,
                        description = it.contextDescription,
                        internalError = it.internalError
                ).also {
                    val event = PlaybackEvent.PLAYBACK_ERROR.event
                    logger.debug {"Event: $event"}
                    reportEvent(event, it.data)
                }
            } ?: kotlin.run {
                convivaAnalyticsReporter?.resetPlaybackSession()
                NPAWAnalyticsReporter.resetPlaybackSession()
            }

            // Later calls except start and updateMetadata are ignored from here on; mediaRequest
            // stays set.
            state = AnalyticsSession.State.STOPPED
    }

    /**
     * Has no connection or state check, so updates go out in any state; before the first start the
     * Conviva and Datazoom instances are null and those providers are skipped.
     */
    override fun updateMetadata(metadata: Map<String, Any>) {
        ApplicationSession.instance.analyticsReporters.forEach { reporter ->
            when (reporter.provider) {
                AnalyticsReporter.Provider.CONVIVA -> {
                    convivaAnalyticsReporter?.updateMetadata(ReportingSessionType.PLAYBACK, metadata)
                }
                AnalyticsReporter.Provider.DATAZOOM -> {
                    datazoomAnalyticsReporter?.updateMetadata(ReportingSessionType.PLAYBACK, metadata)
                }
                else -> {
                    reporter.updateMetadata(ReportingSessionType.PLAYBACK, metadata)
                }
            }
        }
    }

    override fun interruptEnd(value: CustomEvent) {
        // The custom event is reported only on the INTERRUPTED to STARTED transition, so a
        // repeated interruptEnd reports nothing.
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.INTERRUPTED) {
            state = AnalyticsSession.State.STARTED
            reportCustomEvent(value)
        }
    }

    override fun interruptStart(value: CustomEvent) {
        // A second interruptStart while already INTERRUPTED is ignored and reports no event.
        if (isAnalyticsSystemConnected && state == AnalyticsSession.State.STARTED) {
            state = AnalyticsSession.State.INTERRUPTED
            reportCustomEvent(value)
        }
    }

    /**
     *
     * @param value - A [PlaybackRequest]  containing media data
     */
    override fun start(value: PlaybackRequest) {
        // No state check here: calling start again while STARTED replaces the per-session
        // reporters and the request and reports a new PLAYBACK_REQUEST.
        if (isAnalyticsSystemConnected) {
            // A provider listed twice in configs still leaves one instance, the last one created.
            configs.forEach {
                if (it.provider == AnalyticsReporter.Provider.CONVIVA) {
                    convivaAnalyticsReporter = ConvivaAnalyticsReporter()
                }

                if (it.provider == AnalyticsReporter.Provider.DATAZOOM) {
                    datazoomAnalyticsReporter = DatazoomAnalyticsReporter()
                }
            }
            state = AnalyticsSession.State.STARTED
            mediaRequest = value

            val playbackCommonData = mutableMapOf<String, Any>()

            // Parts are merged in the order source, content, container, userJourney, location, so
            // on a shared key the later part wins, e.g. "title" in both content and location takes
            // location's value; playback_session_id is written last and overrides any same-named
            // key.
            val eventRequestData = mutableMapOf<String, Any>().apply {

                value.playbackSource?.let {
                    it.data?.forEach { data -> this[data.key] = data.value }
                }

                value.content.data.forEach { data -> this[data.key] = data.value }

                value.container?.let {
                    it.data?.forEach { data -> this[data.key] = data.value }
                }

                value.userJourney?.let {
                    it.data?.forEach { data -> this[data.key] = data.value }
                }

                value.location?.let {
                    it.data?.forEach { data -> this[data.key] = data.value }
                }

                // A new identifier is generated on every start, so each playback request gets its
                // own session id.
                this["playback_session_id"] = com.ixletor.vstb7.analytics.util.generateUUID()
            }

            // Every reporter first gets null metadata; only Datazoom and NewRelic then receive the
            // merged request map.
            reportMetadata(null)

            ApplicationSession.instance.analyticsReporters.filter { it.provider == AnalyticsReporter.Provider.DATAZOOM || it.provider == AnalyticsReporter.Provider.NEWRELIC }.forEach {
                sendPlaybackMetadataToReporter(eventRequestData, it)
            }

            // This map is built in a different order (content before source), so for a key in both
            // content and playbackSource the source value wins here while the content value wins
            // in eventRequestData; it also has no playback_session_id.
            playbackCommonData.putAll(
                value.content.data
            )

            value.playbackSource?.let {
                playbackCommonData.putAll(it.data)
            }

            value.container?.let {
                playbackCommonData.putAll(it.data)
            }

            value.userJourney?.let {
                playbackCommonData.putAll(it.data)
            }

            value.location?.let {
                playbackCommonData.putAll(it.data)
            }

            // Sent through reportEvent, so Conviva and Datazoom receive it via the instances
            // created above.
            PlaybackEvent.PLAYBACK_REQUEST.event.also {
                logger.debug {"Event: $it"}
                reportEvent(
                    event = it,
                    reportingData = playbackCommonData
                )
            }
        }
    }
}
