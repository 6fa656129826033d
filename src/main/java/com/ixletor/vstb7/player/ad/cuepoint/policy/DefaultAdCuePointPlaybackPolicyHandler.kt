/*
 * Sits between the player and the app, converting between stream positions (content plus stitched
 * ad breaks) and content positions, and applying the ad playback policy to seeks, progress,
 * interruptions and ad tracking events. setAdHandlingContext stores the ad breaks and builds the
 * timeline, the start-position lookup and the repeat handler that the other methods read; until it
 * runs, positions pass through unchanged apart from clamping at zero. resolveSeekIntent picks an
 * autoseek, rewind or fast-forward rule handler and keeps it in policyRuleHandler, whose queued
 * seeks are drained on progress updates and when an ad break ends. Player callbacks reach the
 * app's listeners through PlayerListenerProxy, which rewrites progress into content time and hides
 * it during ads. Ad state arrives through setActiveAdBreak, setActiveAd and the adTrackingEvent
 * setter.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import android.widget.FrameLayout
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.ContentTimeline
import com.ixletor.vstb7.player.ad.cuepoint.defaultLogger
import com.ixletor.vstb7.player.ad.cuepoint.policy.autoseek.AutoseekPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.ffwseek.FastForwardPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.interrupt.InterruptPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.repeat.RepeatPolicyRuleHandler
import com.ixletor.vstb7.player.ad.cuepoint.policy.rwseek.RewindPolicyRuleHandler
import com.ixletor.vstb7.player.ad.util.findMidrollAdBreaksAfter
import com.ixletor.vstb7.player.ad.util.getAdBreaksContentToStreamStartPositionMapping
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

private const val MIN_SKIP_OFFSET = 0.0

// ms
private const val PLAYHEAD_POSITION_ADJUSTMENT_MS: Long = 1000

internal class DefaultAdCuePointPlaybackPolicyHandler(
    override var player: Player,
    override var adPlaybackPolicy: AdPlaybackPolicy
) : PlaybackPolicyHandler {

    // region Internal Member Variables
    private var internalListener: WeakReference<PlaybackPolicyHandler.Listener?>? = null

    /**
     * Held through a WeakReference, so the handler never keeps the listener alive; the getter
     * returns null once it has been collected or if none was set, and setting null stores a
     * reference to null.
     */
    override var listener: PlaybackPolicyHandler.Listener?
        get() = internalListener?.let { it.get() }
        set(listener) {
            internalListener = WeakReference(listener)
        }

    /**
     * The SupervisorJob keeps one failed listener coroutine from cancelling the scope for the
     * others; every forwarded callback runs on the main dispatcher.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * App listeners that PlayerListenerProxy forwards to; the list is changed only through
     * addPlayerListener and removePlayerListener.
     */
    private val playerListeners: MutableList<Player.Listener> = mutableListOf()
    private val playerListenerProxy: PlayerListenerProxy
    /**
     * Maps each ad break's content start offset to its start in the stream; setAdHandlingContext
     * fills it and getContentPositionForPlayhead reads it.
     */
    private val playheadPositionAdjustmentLookup = mutableMapOf<Double, Double>()
    /**
     * Guards against adding the proxy to the player more than once.
     */
    private var isPlayerListenerProxyRegistered = false
    /**
     * Current ad breaks, replaced by setAdHandlingContext or setAutoSeekHandlingContext and read
     * by every position conversion and rule handler.
     */
    private var adBreaks = emptyList<AdBreakInfo>()
    /**
     * Breaks for which AD_BREAK_STARTED_EVENT was seen; entries are added without a duplicate
     * check, so a replayed break appears more than once.
     */
    private val watchedAdBreaks: MutableList<AdBreakInfo> = mutableListOf()

    /**
     * Fed by handleUnwatchedAds. A default MutableSharedFlow has no replay or buffer, so values
     * emitted while nobody collects are lost, and a new collector only sees later emissions.
     */
    private val innerUnwatchedAdsCuePointsFlow = MutableSharedFlow<List<Long>>()
    fun unwatchedAdsCuePointsFlow(): SharedFlow<List<Long>> = innerUnwatchedAdsCuePointsFlow
    /**
     * Registered in init and unregistered when the player reports STOPPING.
     */
    private val appLifecycleEventCallback = object : AppLifecycleEventCallback {
        override fun onAppBackground() {
            defaultLogger.trace { "onAppBackground" }
            activeAdBreak?.let {
                // Backgrounding during an ad break records an interruption (break and playhead)
                // for the return to foreground.
                playbackInterrupted()
            }
        }

        override fun onAppForeground() {
            defaultLogger.trace { "onAppForeground" }
            activeAdBreak?.let {
                // Applies the interrupt rule through the handler recorded on backgrounding; if no
                // interruption was recorded the field is null and nothing happens.
                interruptPolicyRuleHandler?.handlePolicyRule(adPlaybackPolicy.interruptRule, -1)
            }
        }
    }
    // endregion

    // region PlayerListenerProxy
    inner class PlayerListenerProxy : Player.Listener {
        private fun forEachPlayerListener(action: Player.Listener.() -> Unit) {
            // Snapshots the list into an array so listeners added or removed during dispatch do
            // not disturb the loop; each listener gets its own coroutine, so it runs after the
            // player callback has returned, not inside it.
            playerListeners.toTypedArray().forEach {
                coroutineScope.launch {
                    action.invoke(it)
                }
            }
        }

        override fun onError(error: Error) {
            forEachPlayerListener { onError(error) }
        }

        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            if (playbackState == PlaybackState.STARTED) {
                // Clearing the start time once playback starts sends later resolveSeekIntent calls
                // down the normal seek path instead of the autoseek path.
                player.playbackProperties.initialStartTimeMs = 0
            }

            if (playbackState == PlaybackState.STOPPING) {
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
            }

            // Updated before forwarding because onProgressUpdate reads it to decide whether to
            // skip the ad logic.
            isSeekingInProgress = seekingState == SeekingState.ACTIVE

            forEachPlayerListener { onStateChange(playbackState, bufferingState, seekingState) }
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            // Removes the summed ad time from the window. Example: window 3,690,000 with preroll
            // 30,000, midroll 60,000 and postroll 0 reports a content duration of 3,600,000.
            val contentDurationMs = contentTimeline?.let {
                val adsDuration = it.timeOffsetBeforeContentStartMs +
                        it.timeOffsetInContentMs +
                        it.timeOffsetAfterContentEndMs
                currentWindowDurationMs - adsDuration
            } ?: currentWindowDurationMs

            // While a seek is active the policy and repeat logic is skipped and only the converted
            // position is reported.
            if (isSeekingInProgress) {
                getContentPositionForPlayhead(currentTimeInWindowMs).also { currentTimeMs ->
                    forEachPlayerListener { onProgressUpdate(currentTimeMs, contentDurationMs) }
                }

                return
            }

            if (isPlayingAds) {
                // Do not report progress while playing ads
                return
            }

            policyRuleHandler?.let {
                // Only with repeat rule 501 is the stored handler given the raw playhead; if it
                // reports a consumed seek, the repeat check below is skipped for this tick.
                if (adPlaybackPolicy.repeatRule == 501) {
                    if (it.maybeProcessNextPlayerSeek(currentTimeInWindowMs)) {
                        getContentPositionForPlayhead(currentTimeInWindowMs).also { currentTimeMs ->
                            forEachPlayerListener { onProgressUpdate(currentTimeMs, contentDurationMs) }
                        }

                        return
                    }
                }
            }

            // Runs on every tick that is neither seeking nor in an ad; any seek the repeat handler
            // queued is carried out at once.
            repeatPolicyRuleHandler?.run {
                // Evaluate the repeat rule one second ahead of the playhead
                handlePolicyRule(adPlaybackPolicy.repeatRule, currentTimeInWindowMs + 1000)
                maybeProcessNextPlayerSeek()
            }

            // Normal path: the app always sees content time, never stream time.
            getContentPositionForPlayhead(currentTimeInWindowMs).also { currentTimeMs ->
                forEachPlayerListener { onProgressUpdate(currentTimeMs, contentDurationMs) }
            }
        }

        override fun onEventReceived(
            streamTimelineEvent: StreamTimelineEvent,
            suggestedAction: Action,
            streamTimelineMetadata: StreamTimelineMetadata?
        ) {
            forEachPlayerListener { onEventReceived(streamTimelineEvent, suggestedAction, streamTimelineMetadata) }
        }

        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            forEachPlayerListener { onActiveTrackVariantChanged(variantInfo) }
        }

        override fun onRawPlayerReady() {
            forEachPlayerListener { onRawPlayerReady() }
        }

        override fun onPlayerViewAvailable(playerView: FrameLayout) {
            forEachPlayerListener { onPlayerViewAvailable(playerView) }
        }

        override fun onTrackAvailabilityChanged() {
            forEachPlayerListener { onTrackAvailabilityChanged() }
        }

        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            forEachPlayerListener { onPlaybackRecoveryStatus(recoveryStatus) }
        }

        override fun onRateChanged(speed: Float, pitch: Float) {
            forEachPlayerListener { onRateChanged(speed, pitch) }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            forEachPlayerListener { onVideoSizeChanged(videoSize) }
        }

        override fun onAudioVolumeChanged(volume: Float) {
            forEachPlayerListener { onAudioVolumeChanged(volume) }
        }

        override fun onPlayerAction(playerAction: PlayerAction) {
            forEachPlayerListener { onPlayerAction(playerAction) }
        }

        override fun onStreamEnded() {
            forEachPlayerListener { onStreamEnded() }
        }
    }
    // endregion

    init {
        // Created here but added to the player only on the first addPlayerListener call.
        playerListenerProxy = PlayerListenerProxy()

        AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
    }

    // region PlaybackPolicyHandler Implementation
    override val contentDuration: Long
        get() {
            // Example: window 3,690,000 with offsets 30,000, 60,000 and -1 gives 3,690,000 -
            // 90,000 = 3,600,000.
            val streamDuration = player.currentWindowDurationMs
            // Every preroll, midroll and postroll offset that is not -1 is subtracted.
            // With no timeline the full window duration is returned.
            val contentDuration = contentTimeline?.let {
                listOf(
                    it.timeOffsetBeforeContentStartMs,
                    it.timeOffsetInContentMs,
                    it.timeOffsetAfterContentEndMs
                ).filter { offset -> offset != -1L }.sum()
            } ?: 0L

            val duration = streamDuration - contentDuration

            return duration
        }

    /**
     * Subtracts the duration of every ad break the playhead has fully passed, using the break's
     * stream start from the lookup. Example: breaks at stream 0 and 630,000, each 30,000 long, and
     * playhead 700,000: both end before it, giving 640,000.
     */
    override fun getContentPositionForPlayhead(playheadMs: Long): Long {
        val streamTime = playheadMs
        var adBreaksDuration = 0L

        adBreaks.forEach {
            // A break missing from the lookup logs an error and falls back to its content offset
            // as its stream start.
            val timeOffsetBeforeAdInContentVideo = playheadPositionAdjustmentLookup[it.adBreakStartTimeOffsetMs] ?: run {
                defaultLogger.error { "adBreak.adBreakStartTimeOffsetMs is null at ${it.adBreakStartTimeOffsetMs} " }
                it.adBreakStartTimeOffsetMs
            }
            // A break only counts once the playhead is at or past its end; inside a break its time
            // is not yet subtracted.
            if (streamTime >= timeOffsetBeforeAdInContentVideo + it.durationMs) adBreaksDuration += it.durationMs.toLong()
        }

        val contentTime = streamTime - adBreaksDuration

        return when {
            // Negative results are clamped to zero.
            contentTime < 0 -> 0
            else -> contentTime
        }
    }

    /**
     * Adds every break whose content offset is at or before the position, using content offsets
     * directly rather than the lookup. Example: position 600,000 with 30,000-ms breaks at 0 and
     * 600,000 gives 660,000.
     */
    override fun getPlayheadForContentPosition(positionMs: Long): Long {
        val contentTime = positionMs
        var adBreaksDuration = 0L

        adBreaks.forEach {
            if (contentTime >= it.adBreakStartTimeOffsetMs ) adBreaksDuration += it.durationMs.toLong()
        }

        val streamTime = contentTime + adBreaksDuration

        return streamTime
    }

    override fun playbackInterrupted() {
        // Only during an active break; replaces any earlier interrupt handler and captures the
        // current stream playhead and seek preference.
        activeAdBreak?.let {
            val policyRuleHandler = InterruptPolicyRuleHandler(player, adBreaks, seekPreference)
            policyRuleHandler.activeAdBreak = it
            policyRuleHandler.interruptPlayheadPositionMs = player.currentTimeInWindowMs

            interruptPolicyRuleHandler = policyRuleHandler
        }
    }

    override fun resolveSeekIntent(positionMs: Long, seekPreference: SeekPreference?) {
        // Stored so the interrupt handler built later seeks with the same preference.
        this.seekPreference = seekPreference

        val playheadForContentPosition = getPlayheadForContentPosition(positionMs)

        // A positive initial start time means playback has not reached STARTED yet; the autoseek
        // rule applies regardless of player state, and the fast-forward rule decides which
        // midrolls get queued.
        if (player.playbackProperties.initialStartTimeMs > 0) {
            AutoseekPolicyRuleHandler(player, adBreaks, seekPreference, adPlaybackPolicy.fastForwardRule).also { handler ->
                handler.handlePolicyRule(adPlaybackPolicy.autoSeekRule, playheadForContentPosition)
                policyRuleHandler = handler
            }

            return
        }

        // Seeks in any other state are dropped silently.
        if (player.playbackState != PlaybackState.STARTED && player.playbackState != PlaybackState.PAUSED && player.playbackState != PlaybackState.LOADED) return

        // Direction is decided in stream time against the current playhead; equal positions count
        // as rewinding, and only a position of -1 leaves both flags false.
        val isRewinding: Boolean = if (positionMs == -1.toLong()) {
            false
        } else {
            !(playheadForContentPosition > player.currentTimeInWindowMs)
        }
        val isFastForwarding: Boolean = if (positionMs == -1.toLong()) {
            false
        } else {
            !isRewinding
        }

        // No-op seek: seek the player directly
        if (!isRewinding && !isFastForwarding) {
            // Reached only for -1, which is converted and passed straight to the player with no
            // rule applied.
            player.seek(playheadForContentPosition, seekPreference)
            return
        }

        // setup seek policy
        if (isRewinding) {
            // Extract out midroll ads that have been watched by the user
            val watchedAdBreakCandidates = watchedAdBreaks.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }
            // Unwatched midrolls are derived from the current playhead, the target and the full
            // break list.
            val unwatchedAdBreaksBeforePlayhead = findMidrollAdBreaksAfter(
                player.currentTimeInWindowMs,
                playheadForContentPosition,
                adBreaks
            )

            // Watched midrolls are passed on only for repeat rule 501; otherwise the handler gets
            // an empty list.
            RewindPolicyRuleHandler(
                player,
                adBreaks,
                seekPreference,
                unwatchedAdBreaksBeforePlayhead,
                if ((adPlaybackPolicy.repeatRule == 501)) watchedAdBreakCandidates else emptyList()
            ).also { handler ->
                handler.handlePolicyRule(adPlaybackPolicy.rewindRule, playheadForContentPosition)
                // The rule is applied before the initial seek; the handler is then kept so
                // progress updates and break ends can drain its queued seeks.
                handler.handleInitialSeek(playheadForContentPosition)
                policyRuleHandler = handler
            }

        } else if (isFastForwarding) {
            // Extract out midroll ads that have been watched by the user
            val watchedAdBreakCandidates = watchedAdBreaks.filter { it.contentTimePosition == AdContentTimePosition.MIDROLL }

            FastForwardPolicyRuleHandler(
                player,
                adBreaks,
                seekPreference,
                if ((adPlaybackPolicy.repeatRule == 501)) watchedAdBreakCandidates else emptyList()
            ).also { handler ->
                handler.handlePolicyRule(adPlaybackPolicy.fastForwardRule, playheadForContentPosition)
                handler.handleInitialSeek(playheadForContentPosition)
                // Same order as the rewind branch: rule, initial seek, then keep the handler for
                // later seeks.
                policyRuleHandler = handler
            }
        }
    }


    /**
     * Order matters: adBreaks must be stored first because buildSessionTimeline reads it.
     */
    override fun setAdHandlingContext(adBreaks: List<AdBreakInfo>) {
        this.adBreaks = adBreaks
        contentTimeline = buildSessionTimeline()
        // putAll merges, so keys from an earlier break list stay in the lookup.
        playheadPositionAdjustmentLookup.putAll(getAdBreaksContentToStreamStartPositionMapping(adBreaks))
        // A fresh repeat handler is built each time, dropping whatever watched state the previous
        // one held.
        repeatPolicyRuleHandler = RepeatPolicyRuleHandler(player, adBreaks)
    }

    fun addPlayerListener(listener: Player.Listener) {
        // The proxy is added to the player only once, however many listeners are added.
        playerListeners.add(listener)
        if (isPlayerListenerProxyRegistered.not()) {
            player.addListener(playerListenerProxy)
            isPlayerListenerProxyRegistered = true
        }
    }

    fun removePlayerListener(listener: Player.Listener) {
        // The proxy stays registered with the player even when no listeners remain.
        playerListeners.remove(listener)
    }

    /**
     * Replaces the ad breaks without rebuilding the content timeline.
     */
    internal fun setAutoSeekHandlingContext(adBreaks: List<AdBreakInfo>) {
        // Only the break list changes; the timeline, lookup and repeat handler keep their previous
        // values.
        this.adBreaks = adBreaks
    }
//    endregion

    // region Predicates/ Internal Functions
    /** Builds a [ContentTimeline] from the summed durations of the preroll, midroll and postroll ad breaks */
    private fun buildSessionTimeline(): ContentTimeline {
        // Example: a 30,000-ms preroll and midrolls of 15,000 and 30,000 give a timeline of
        // (30,000, 45,000, 0).
        var prerollContentTimePosition = 0L
        var midrollContentTimePosition = 0L
        var postrollContentTimePosition = 0L

        adBreaks.forEach {
            when (it.contentTimePosition) {
                AdContentTimePosition.PREROLL -> prerollContentTimePosition += it.durationMs.toLong()
                AdContentTimePosition.MIDROLL -> midrollContentTimePosition += it.durationMs.toLong()
                AdContentTimePosition.POSTROLL -> postrollContentTimePosition += it.durationMs.toLong()
                // Breaks of unknown position add to no total.
                AdContentTimePosition.UNKNOWN -> { }
            }
        }

        return ContentTimeline(
            prerollContentTimePosition,
            midrollContentTimePosition,
            postrollContentTimePosition
        )
    }

    private var seekPreference: SeekPreference? = null
    private var contentTimeline: ContentTimeline? = null
    private var activeAd: AdInfo? = null
    /**
     * Set from outside through setActiveAdBreak; the lifecycle callback and adTrackingEvent setter
     * read it, so it must be set before AD_BREAK_STARTED_EVENT for the break to be counted as
     * watched.
     */
    private var activeAdBreak: AdBreakInfo? = null
    private var repeatPolicyRuleHandler: RepeatPolicyRuleHandler? = null
    private var interruptPolicyRuleHandler: InterruptPolicyRuleHandler? = null

    private var isSeekingInProgress = false
    private var isPlayingAds = false
    private var currentAdContentTimePosition: AdContentTimePosition? = null
    /**
     * Last handler chosen by resolveSeekIntent; kept until the next seek intent replaces it.
     */
    internal var policyRuleHandler: PolicyRuleHandler? = null

    fun setActiveAdBreak(adBreak: AdBreakInfo?) {
        activeAdBreak = adBreak
    }

    fun setActiveAd(ad: AdInfo?) {
        activeAd = ad
    }

    private fun canSkip(): Int {
        // Converts the skip offset to whole seconds, truncating (5,500 ms becomes 5); returns -1
        // with no active ad or no offset.
        return activeAd?.skipOffsetMs?.let { skipOffsetMs ->
            val skipTimeSec = TimeUnit.MILLISECONDS.toSeconds(skipOffsetMs.toDouble().toLong()).toInt()
            skipTimeSec
        } ?: -1
    }

    private fun handleAdSkipping() {
        // The listener hears about skipping only for a skippable ad with a positive skip offset,
        // and gets the delay in whole seconds.
        activeAd?.let { ad ->
            if (ad.isSkippable) {
                ad.skipOffsetMs?.let { skipOffsetMs ->
                    val offsetMs = skipOffsetMs.toDouble()
                    if (offsetMs > 0) {
                        val skipTimeSec = canSkip()
                        if (skipTimeSec != Int.MIN_VALUE) {
                            listener?.onAdSkipAllowed(skipTimeSec)
                        }
                    }
                }
            }
        }
    }

    private fun handleUnwatchedAds() {
        // Start offsets of all breaks and of the watched ones, truncated to Long; the repeat
        // handler decides which are unwatched, and a null result emits nothing.
        val allMidrollAds = adBreaks.map { it.adBreakStartTimeOffsetMs.toLong() }.toList()
        val watchedMidrollAds = watchedAdBreaks.map { it.adBreakStartTimeOffsetMs.toLong() }.toList()

        repeatPolicyRuleHandler?.getUnwatchedCuePoints(allMidrollAds, watchedMidrollAds)?.also { unwatchedCuePoints ->
            CoroutineScope(Dispatchers.IO).launch {
                innerUnwatchedAdsCuePointsFlow.emit(unwatchedCuePoints)
            }
        }
    }

    private fun maybeUpdateWatchedAdBreaksOnRewind(rewindRule: Int, watchedAdBreakCandidates: List<AdBreakInfo>) {
        if (watchedAdBreakCandidates.isNotEmpty()) {
            when (rewindRule) {
                201 -> {
                    for (adBreak in watchedAdBreakCandidates.subList(1, watchedAdBreakCandidates.lastIndex)) {
                        if (watchedAdBreaks.contains(adBreak).not()) {
                            watchedAdBreaks.add(adBreak)
                        }
                    }
                }
                202 -> {
                    for (adBreak in watchedAdBreakCandidates.subList(0, watchedAdBreakCandidates.lastIndex - 1)) {
                        if (watchedAdBreaks.contains(adBreak).not()) {
                            watchedAdBreaks.add(adBreak)
                        }
                    }
                }
                203 -> {
                    for (adBreak in watchedAdBreakCandidates) {
                        if (watchedAdBreaks.contains(adBreak).not()) {
                            watchedAdBreaks.add(adBreak)
                        }
                    }
                }
                else -> { }
            }

            if (watchedAdBreaks.size > 1) {
                watchedAdBreaks.sortBy { it.adBreakStartTimeOffsetMs }
            }
        }
    }
    // endregion

    override var adTrackingEvent: AdTrackingEvent = AdTrackingEvent.AD_UNKNOWN_EVENT
        set(value) {
            // The field is stored before acting so anything reading adTrackingEvent during the
            // handling sees the new value.
            field = value

            when(field) {
                AdTrackingEvent.AD_BREAK_STARTED_EVENT -> {
                    // Set first so onProgressUpdate stops reporting while the break plays.
                    isPlayingAds = true
                    activeAdBreak?.also {
                        currentAdContentTimePosition = it.contentTimePosition
                        watchedAdBreaks.add(it)
                    }
                }
                AdTrackingEvent.AD_BREAK_ENDED_EVENT -> {
                    activeAdBreak?.also {
                        if (it.contentTimePosition == AdContentTimePosition.MIDROLL) {
                            // Only midroll breaks are reported to the repeat handler.
                            repeatPolicyRuleHandler?.updateWatchedMidrollAdBreaks(it)
                        }
                    }

                    // Cleared before the next queued seek runs so progress from the resumed
                    // content is reported again.
                    isPlayingAds = false
                    currentAdContentTimePosition = null

                    // Let the active policy rule handler process its next seek
                    policyRuleHandler?.maybeProcessNextPlayerSeek()

                    // Runs after the watched list and the repeat handler are up to date for this
                    // break.
                    handleUnwatchedAds()
                }
                AdTrackingEvent.AD_STARTED_EVENT -> handleAdSkipping()
                else -> { }
            }
        }
}
