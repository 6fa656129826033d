package com.ixletor.vstb7.analytics.provider.npaw.internal

import android.app.Application
import android.content.Context
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.npaw.NpawPlugin
import com.npaw.NpawPluginProvider
import com.npaw.analytics.video.VideoAdapter
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.diagnostics.DiagnosticOptions
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRecoveryStatusData
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.analytics.provider.npaw.model.NPAWLogLevel
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus

/**
 * A basic analytics reporter implementation for NPAW analytics.
 * */
object NPAWAnalyticsReporter : AnalyticsReporter
{
    /**
     * The provider for this reporter.
     * */
    override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NPAW

    private var npawPlugin: NpawPlugin? = null
    private var videoAdapter: VideoAdapter? = null
    private var appContext: Application?=null
    private var player: Player? = null
    private var adSessionID: String? = null
    // Keyed by event name and kept in insertion order, so queued events fire in the order they
    // arrived; a repeated name replaces the earlier data but keeps its original position. The same
    // map instance is handed to the ad adapter.
    private val deferredPlayerEvents = LinkedHashMap<String, Map<String, String>?>()


    /**
     * Initializes the NPAW Reporter with the provided configuration.
     * @param config The configuration for NPAW Reporter.
     * @return NULL; no initialization error is reported.
     * */
    override fun initialize(config: AnalyticsReporter.Configuration): Error? {
        // Any other configuration type is ignored and still returns null, leaving the plugin null
        // so every later call does nothing.
        if(config is NPAWConfiguration){
            val autoSession = AnalyticsOptions()
            autoSession.enabled = true

            val diagnosticOptions = if(config.enableDiagnosticOptions == true) {
                DiagnosticOptions(false, true, true, 300000L)
            } else {
                null
            }
            // The configured context must be an Application; any other Context makes this cast
            // throw.
            appContext=config.appContext as Application
            NpawPluginProvider.initialize(
                config.accountCode,
                appContext!!,
                autoSession,
                null,
                diagnosticOptions,
                setLogLevel(config.logLevel)
            )
            npawPlugin = NpawPluginProvider.getInstance()
            npawPlugin?.analyticsOptions?.autoDetectBackground=false

        }
        return null
    }

    /**
     * Updates the common data to be reported with all events.
     * */
    override fun updateCommonReportingData(commonData: CommonReportingData) {
        val deviceData = commonData.device
        val userData = commonData.user

        // These calls do nothing before a successful initialize or after reset, because the plugin
        // is then null.
        npawPlugin?.analyticsOptions?.appName = commonData.app.name
        npawPlugin?.analyticsOptions?.appReleaseVersion = commonData.app.version
        npawPlugin?.analyticsOptions?.deviceId = deviceData?.deviceId
        npawPlugin?.analyticsOptions?.deviceBrand = deviceData?.customDeviceManufacturer
        npawPlugin?.analyticsOptions?.deviceModel = deviceData?.customDeviceName
        npawPlugin?.analyticsOptions?.deviceOsName = deviceData?.platformName?.platformName
        npawPlugin?.analyticsOptions?.userId = userData?.id
        npawPlugin?.analyticsOptions?.userType = userData?.type?.toString()
        npawPlugin?.analyticsOptions?.profileId = userData?.profileID

    }

    /**
     * Reports an event using the given name, within the provided reporting session type.
     * @param event The name/key of the event.
     * @param reportingData Data to accompany the event.
     * @param sessionType The reporting session type for the event.
     * */
    override fun reportEvent(
        event: String,
        reportingData: Map<String, Any?>?,
        sessionType: ReportingSessionType
    ) {
        when(sessionType) {
            ReportingSessionType.PLAYBACK -> {
                if(event == PlaybackEvent.PLAYBACK_REQUEST.event) {
                    //Initialize the VideoAdapter. If no player is available yet, the event is queued and fired once the player adapter starts.
                    initializeVideoAdapter(reportingData)
                    // Reports at once when the player adapter already wraps a player; otherwise a
                    // copy with every value turned into a string (for example 42 becomes "42") is
                    // queued until the adapter's start fires.
                    if(!maybeReportPlayerEvent(event = event, reportingData = reportingData)) {
                        val eventData = reportingData?.run {
                            LinkedHashMap<String, String>(reportingData.count()).apply {
                                for((key, value) in reportingData.entries) {
                                    put(key, value.toString())
                                }
                            }
                        }
                        deferredPlayerEvents[event] = eventData
                    }
                } else {
                    // Other playback events go straight to the player adapter and are silently
                    // dropped while none is attached; only PLAYBACK_REQUEST is queued.
                    reportEvent(event = event, reportingData = reportingData)
                }
            }
            ReportingSessionType.APPLICATION -> {
                val eventData = reportingData?.run {
                    LinkedHashMap<String, String>(reportingData.count()).apply {
                        for((key, value) in reportingData.entries) {
                            put(key, value.toString())
                        }
                    }
                }

                if(event == ApplicationEvent.APP_START.event){
                    npawPlugin?.getAppAnalytics()?.fireSessionStart(packetTime = null, params = eventData)

                }
                else if (event == ApplicationEvent.APP_END.event)
                {
                    // The reporting data is not passed on for the session stop.
                    npawPlugin?.getAppAnalytics()?.fireSessionStop()
                }
                else if(event == ApplicationEvent.APP_ERROR.event) {

                    npawPlugin?.getAppAnalytics()?.fireEvent(name = event, params = eventData)
                }
                else
                {
                    npawPlugin?.getAppAnalytics()?.fireEvent(name = event, params = eventData)
                }
            }
        }
    }


    /**
     * Updates the given metadata within the provided reporting session type.
     * @param sessionType The reporting session type for the metadata.
     * @param metadata The metadata to update.
     * */
    override fun updateMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>
    ) {
        when(sessionType){
            ReportingSessionType.PLAYBACK -> {
                // Replaces the whole custom dimension map rather than merging. It is ignored until
                // a PLAYBACK_REQUEST has built the adapter, and it is dropped when the session is
                // reset.
                videoAdapter?.options?.contentCustomDimensions = metadata
            }

            else -> {
                //Other session types are ignored.
            }
        }
    }

    /**
     * Report metadata within the provided reporting session type.
     * @param sessionType The reporting session type for the metadata.
     * @param metadata The metadata.
     * */
    override fun reportMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>?
    ) {
        when(sessionType){
            ReportingSessionType.PLAYBACK -> {
                // A null map clears the custom dimensions.
                videoAdapter?.options?.contentCustomDimensions = metadata
            }

            else -> {
                //Other session types are ignored.
            }
        }
    }

    /**
     * Attach a player to [NPAWAnalyticsReporter].
     * NOTE: Attaching a player here does not automatically report events to NPAW.
     * For this reporting to begin, a playback must be initiated.
     * Attaching a new player after one has already been attached results in the old player being replaced by the new player.
     * @param player The player instance.
     * */
    fun attachPlayer(player: Player){
        //Check if the player we're attaching is different from the player already attached.
        if(player != this.player) {
            defaultNPAWAnalyticsReporterLogger.trace {"Attaching new player instance."}

            this.player = player
            player.addListener(internalPlayerListener)
            //Drop the previous player's ad session id; an ad player sets its own below.
            adSessionID = null
            videoAdapter?.options?.contentMetadata = null
            //Check if the player is a player that supports Ads handling.
            if(this.player is AdComposedPlayer) {

                // The ad session id is read once, at attach time.
                adSessionID = (this.player as? AdComposedPlayer)?.adSessionId

                //Update adSessionID content metadata
                adSessionID?.let {
                    val customDimensions = LinkedHashMap<String, String>().apply {
                        put("ad_session_id", it)
                    }
                    // Replaces the content metadata. It is applied only if a video adapter already
                    // exists when the player is attached.
                    videoAdapter?.options?.contentMetadata = customDimensions }
            }
        }
    }

    /**
     * Attempt to initialize the videoAdapter. Populate the content properties that have been made available.
     * */
    private fun initializeVideoAdapter(optionsData: Map<String, Any?>?) {
        // Each call builds a new adapter from the plugin, so any player or ad adapter set on the
        // previous one is not carried over.
        videoAdapter = npawPlugin?.videoBuilder()?.apply {
            // A content_id that is not a String is treated as absent. The same applies to the
            // fields below.
            val contentId = optionsData?.get("content_id") as? String

            //Set the identifier.
            if(contentId != null) {
                // Derived from the content id's String hash, so the same id always gives the same
                // identifier, for example "ab" gives "3105".
                identifier = contentId.hashCode().toString()
            }
        }?.build()

        videoAdapter?.options?.apply {
            contentId = optionsData?.get("content_id") as? String
            contentTitle = optionsData?.get("content_name") as? String
            contentEpisodeTitle = optionsData?.get("episode_name") as? String
            contentChannel = optionsData?.get("channel") as? String
            contentGenre = optionsData?.get("genre") as? String

            //Apply the ad session id read when the player was attached.
            adSessionID?.let { sessionId ->
                contentMetadata = LinkedHashMap<String, String>().apply { put("ad_session_id", sessionId) }
            }

            //Set error codes to be non-fatal.
            nonFatalErrors = arrayOf("1002", "2001", "1000", "1001", "4001", "4002", "4003", "4004", "4005", "4006", "5001", "5002", "5004", "5003")
        }
    }

    /**
     * Attempts to fire deferred events if there are events to fire.
     * @param playerAdapter The current [Media3ExoPlayerAdapter].
     * */
    private fun maybeFireDeferredEvents(playerAdapter: Media3ExoPlayerAdapter) {
        if(deferredPlayerEvents.isNotEmpty()) {
            for(eventData in deferredPlayerEvents.entries) {
                defaultNPAWAnalyticsReporterLogger.trace {"Firing deferred event: " + eventData.key}
                playerAdapter.fireEvent(
                    name = eventData.key,
                    params = eventData.value?.toMutableMap()
                )
            }

            // Emptied after firing, so a later start on the same adapter does not send the events
            // again.
            deferredPlayerEvents.clear()
        }
    }

    /**
     * Reports the event if the player adapter has a player; returns false when the event could not be reported.
     * */
    private fun maybeReportPlayerEvent(event: String, reportingData: Map<String, Any?>?): Boolean {
        if(videoAdapter?.playerAdapter?.player != null) {
            reportEvent(event = event, reportingData = reportingData)
            return true
        }

        return false
    }

    /**
     * Notifies the [NPAWAnalyticsReporter] that the current playback session has ended and resets the current state of [NPAWAnalyticsReporter] to allow new playback sessions to be reported.
     * */
    fun resetPlaybackSession() {
        // Clears queued events so a finished session's events never fire at the start of the next
        // one.
        deferredPlayerEvents.clear()
        videoAdapter?.destroy()
        videoAdapter = null
    }

    /**
     * Reset all internal state in [NPAWAnalyticsReporter].
     * */
    override fun reset()
    {
        // The video adapter was built from the plugin, so the session is torn down before the
        // plugin is destroyed.
        resetPlaybackSession()
        npawPlugin?.destroy()
        npawPlugin = null
    }

    /**
     * Internal event handler for the attached player. This listener is reponsible for listening for player events to fire them or save them in a queue of events to fire.
     * */
    private val internalPlayerListener = object : Player.Listener {
        override fun onRawPlayerReady() {
            // appContext is set only by initialize with an NPAWConfiguration. Without it no
            // adapters are attached, so queued events are never fired.
            if(appContext!=null)
            {
                val currentPlayer = player ?: return
                currentPlayer.rawPlayer?.let {
                    // Only takes effect when a PLAYBACK_REQUEST has already built the video
                    // adapter. The raw player must be an ExoPlayer, or this cast throws.
                    videoAdapter?.playerAdapter = Media3ExoPlayerAdapterProxy(appContext!!, it as ExoPlayer)
                }

                (currentPlayer as? AdComposedPlayer)?.apply {
                    videoAdapter?.adAdapter = NPAWAdPlayerAdapter(qpAdPlayer = this, deferredPlayerEvents = deferredPlayerEvents)
                }
            }
        }

        override fun onError(error: Error) {
            val playerAdapter = videoAdapter?.playerAdapter as? Media3ExoPlayerAdapterProxy

            if(error is ExceptionalError) {
                // Errors wrapping an ExoPlaybackException are not forwarded from here. All other
                // errors are.
                if((error.internalException is ExoPlaybackException) == false) {
                    playerAdapter?.fireError(error = error)
                }
            } else {
                playerAdapter?.fireError(error = error)
            }
        }

        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            val recoveryStatusData = PlaybackRecoveryStatusData(recoveryStatusData = recoveryStatus.reportingEventPayload)
            // Sent through the direct path, so a recovery status that arrives before a player
            // adapter exists is not reported.
            reportEvent(event = PlaybackEvent.PLAYBACK_RECOVERY_STATUS.event, reportingData = recoveryStatusData.data)
        }
    }

    /**
     * Report a given event and reportingData through the current player adapter.
     * All values are converted to strings prior to reporting.
     * */
    private fun reportEvent(event: String, reportingData: Map<String, Any?>?) {
        val eventData = reportingData?.run {
            LinkedHashMap<String, String>(reportingData.count()).apply {
                for((key, value) in reportingData.entries) {
                    put(key, value.toString())
                }
            }
        }

        videoAdapter?.playerAdapter?.fireEvent(
            name = event,
            params = eventData?.toMutableMap()
        )
    }

    /**
     * A proxy adapter class that overrides Media3ExoPlayerAdapter in order to allow fireError to be called from outside the adapter class.
     * */
    internal class Media3ExoPlayerAdapterProxy(context: Context, exoPlayer: ExoPlayer): Media3ExoPlayerAdapter(context, exoPlayer) {
        //Reports the attached player's playback rate, or 1.0 when no player is attached.
        override fun getPlayRate(): Double {
            return NPAWAnalyticsReporter.player?.run {
                playbackRateFactor.toDouble()
            } ?: 1.0
        }

        override fun getPlayhead(): Double {
            // Reported in milliseconds as the player gives it, or -1.0 when no player is attached.
            return NPAWAnalyticsReporter.player?.run { currentTimeInWindowMs.toDouble() } ?: -1.0
        }

        override fun fireStart(params: Map<String, String?>?) {
            super.fireStart(params = params)
            // The parent start runs first, so the start is sent before any queued events.
            NPAWAnalyticsReporter.maybeFireDeferredEvents(playerAdapter = this)
        }

        fun fireError(error: Error) {
            // The error is reported with its hex code, message and context description.
            fireError(ErrorUtils.hexErrorCode(error), error.errorMessage, error.contextDescription)
        }
    }

    /**
     * Create a new [Log.Level] from a [NPAWLogLevel]
     * @param npawLogLevel The provided log level
     * @return logLevel the required [Log.Level]
     * */
    private fun setLogLevel(npawLogLevel: NPAWLogLevel?): Log.Level {
        // A null or unmatched level falls back to ERROR.
        return when(npawLogLevel) {
            NPAWLogLevel.SILENT -> Log.Level.SILENT
            NPAWLogLevel.WARNING -> Log.Level.WARNING
            NPAWLogLevel.ERROR -> Log.Level.ERROR
            NPAWLogLevel.VERBOSE -> Log.Level.VERBOSE
            NPAWLogLevel.INFO -> Log.Level.INFO
            NPAWLogLevel.DEBUG -> Log.Level.DEBUG
            else -> {Log.Level.ERROR }
        }
    }
}
