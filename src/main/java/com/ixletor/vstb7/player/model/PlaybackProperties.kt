/*
 * Holds one immutable bundle of player tuning values: buffer durations, timeouts, retry counts,
 * live-offset and speed bounds, bitrate limits, media session actions and recoverable error codes,
 * each with a default from the companion object. Callers either call the data class constructor
 * with named arguments or fill the mutable Builder through chained setters and call build(), which
 * passes every field positionally into the constructor. equals and hashCode are written out by
 * hand so that the two array properties compare by content, and both must cover the same
 * properties. The file also defines shared top-level sentinel and default constants.
 */
package com.ixletor.vstb7.player.model

/**
 * Every property has a default, so PlaybackProperties() alone yields the baseline setup, and
 * Builder repeats the same defaults in its field initialisers. Nullable properties default to
 * null, which leaves that choice unset instead of forcing a value. initialStartTimeMs is the only
 * var and starts at -1. Because it takes part in equals and hashCode, assigning it on an instance
 * changes that instance's equality and hash. Array properties hold the array they are given by
 * reference.
 */
data class PlaybackProperties(
    val preferredInitialBufferDurationMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_MS,
    val preferredMinBufferDurationMs: Int = DEFAULT_MIN_BUFFER_MS,
    val preferredMaxBufferDurationMs: Int = DEFAULT_MAX_BUFFER_MS,
    val preferredConnectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    val preferredReadTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    val preferredBufferDurationAfterRebufferMs: Int = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
    val preferredMinLoadableRetryCount: Int = DEFAULT_MIN_LOADABLE_RETRY_COUNT,
    val autoPlayOnLoad: Boolean = false,
    var initialStartTimeMs: Long = -1L,
    val monitorLiveStream: Boolean = false,
    val liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration = LiveStreamMonitorConfiguration(),
    val asyncCodecProcessing: Boolean? = null,
    val tunnelingMode: Boolean = false,
    val monitorVFPO: Boolean = false,
    val vfpoMonitoringRange: IntRange = DEFAULT_MIN_VFPO..DEFAULT_MAX_VFPO,
    val mediaSessionPlaybackActions: Array<Long> = SUPPORTED_PLAYBACK_ACTIONS,
    val preferredInitialNetworkBandwidth: Long? = null,
    val preferredMinDurationForQualityIncreaseMs: Int? = null,
    val preferredMaxDurationForQualityDecreaseMs: Int? = null,
    val preferredMinDurationToRetainAfterDiscardMs: Int? = null,
    val preferredBandwidthFraction: Float? = null,
    val preferredMaxPlaybackRecoveryRetryCount: Int = DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT,
    val preferredTargetLiveOffsetMs: Long? = null,
    val preferredMinPlaybackSpeed: Float? = null,
    val preferredMaxPlaybackSpeed: Float? = null,
    val preferredBufferedFractionToLiveEdgeForQualityIncrease: Float? = null,
    val preferredMinLiveStartPosition: Long? = null,
    val preferredSeekForwardIncrementMs: Long? = DEFAULT_SEEK_FORWARD_INCREMENT_MS,
    val preferredSeekBackIncrementMs: Long? = DEFAULT_SEEK_BACK_INCREMENT_MS,
    val preferredBufferTimeoutMs: Long? = null,
    val remoteStopLivePlaybackOnPause: Boolean? = null,
    val handleAudioFocus: Boolean = true,
    val preferredFallbackMinPlaybackSpeed: Float = DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED,
    val preferredFallbackMaxPlaybackSpeed: Float = DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED,
    val preferredTargetLiveOffsetIncrementOnRebufferMs: Long = DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS,
    val preferredMaxBitrate: Int? = null,
    val preferredMinBitrate: Int? = null,
    val preferredBackBufferDurationMs: Int = DEFAULT_BACK_BUFFER_DURATION_MS,
    val preferredRetainBackBufferFromKeyframe: Boolean = DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME,
    val recoverablePlayerErrors: Array<String> = SUPPORTED_RECOVERABLE_PLAYER_ERRORS
) {

    // Array properties are compared by content
    override fun equals(other: Any?): Boolean {
        // Identity short-circuit: an instance equals itself before any property is read.
        if (this === other) return true
        // A null other yields a null class and fails this check, as does any other type. A data
        // class is final, so no subclass instance can reach the comparisons below.
        if (javaClass != other?.javaClass) return false

        // Smart cast so that the property reads below compile against other.
        other as PlaybackProperties

        // Properties are checked in constructor order, and the first mismatch returns false. Plain
        // and nullable properties use ==, where two nulls count as equal and null never equals a
        // set value.
        if (preferredInitialBufferDurationMs != other.preferredInitialBufferDurationMs) return false
        if (preferredMinBufferDurationMs != other.preferredMinBufferDurationMs) return false
        if (preferredMaxBufferDurationMs != other.preferredMaxBufferDurationMs) return false
        if (preferredConnectTimeoutMs != other.preferredConnectTimeoutMs) return false
        if (preferredReadTimeoutMs != other.preferredReadTimeoutMs) return false
        if (preferredBufferDurationAfterRebufferMs != other.preferredBufferDurationAfterRebufferMs) return false
        if (preferredMinLoadableRetryCount != other.preferredMinLoadableRetryCount) return false
        if (autoPlayOnLoad != other.autoPlayOnLoad) return false
        if (initialStartTimeMs != other.initialStartTimeMs) return false
        if (monitorLiveStream != other.monitorLiveStream) return false
        // Delegates to LiveStreamMonitorConfiguration.equals, so that type's own equality decides
        // this property.
        if (liveStreamMonitorConfiguration != other.liveStreamMonitorConfiguration) return false
        if (asyncCodecProcessing != other.asyncCodecProcessing) return false
        if (tunnelingMode != other.tunnelingMode) return false
        if (monitorVFPO != other.monitorVFPO) return false
        // IntRange equality compares the first and last bounds and treats any two empty ranges as
        // equal, so 15000..40000 equals a separately created 15000..40000.
        if (vfpoMonitoringRange != other.vfpoMonitoringRange) return false
        // contentEquals compares elements pairwise in order, so the same actions listed in a
        // different order make the objects unequal. Plain == on arrays would compare identity
        // instead.
        if (!mediaSessionPlaybackActions.contentEquals(other.mediaSessionPlaybackActions)) return false
        if (preferredInitialNetworkBandwidth != other.preferredInitialNetworkBandwidth) return false
        if (preferredMinDurationForQualityIncreaseMs != other.preferredMinDurationForQualityIncreaseMs) return false
        if (preferredMaxDurationForQualityDecreaseMs != other.preferredMaxDurationForQualityDecreaseMs) return false
        if (preferredMinDurationToRetainAfterDiscardMs != other.preferredMinDurationToRetainAfterDiscardMs) return false
        if (preferredBandwidthFraction != other.preferredBandwidthFraction) return false
        if (preferredMaxPlaybackRecoveryRetryCount != other.preferredMaxPlaybackRecoveryRetryCount) return false
        if (preferredTargetLiveOffsetMs != other.preferredTargetLiveOffsetMs) return false
        if (preferredMinPlaybackSpeed != other.preferredMinPlaybackSpeed) return false
        if (preferredMaxPlaybackSpeed != other.preferredMaxPlaybackSpeed) return false
        if (preferredBufferedFractionToLiveEdgeForQualityIncrease != other.preferredBufferedFractionToLiveEdgeForQualityIncrease) return false
        if (preferredMinLiveStartPosition != other.preferredMinLiveStartPosition) return false
        if (preferredSeekForwardIncrementMs != other.preferredSeekForwardIncrementMs) return false
        if (preferredSeekBackIncrementMs != other.preferredSeekBackIncrementMs) return false
        if (preferredBufferTimeoutMs != other.preferredBufferTimeoutMs) return false
        if (remoteStopLivePlaybackOnPause != other.remoteStopLivePlaybackOnPause) return false
        if (handleAudioFocus != other.handleAudioFocus) return false
        if (preferredFallbackMinPlaybackSpeed != other.preferredFallbackMinPlaybackSpeed) return false
        if (preferredFallbackMaxPlaybackSpeed != other.preferredFallbackMaxPlaybackSpeed) return false
        if (preferredTargetLiveOffsetIncrementOnRebufferMs != other.preferredTargetLiveOffsetIncrementOnRebufferMs) return false
        if (preferredMaxBitrate != other.preferredMaxBitrate) return false
        if (preferredMinBitrate != other.preferredMinBitrate) return false
        if (preferredBackBufferDurationMs != other.preferredBackBufferDurationMs) return false
        if (preferredRetainBackBufferFromKeyframe != other.preferredRetainBackBufferFromKeyframe) return false
        // Same content rule as the actions array: order matters, and two empty arrays are equal.
        if (!recoverablePlayerErrors.contentEquals(other.recoverablePlayerErrors)) return false

        // Reached only when all forty properties match.
        return true
    }

    override fun hashCode(): Int {
        // Starts from the first Int property and folds in each of the forty properties as result =
        // 31 * result + h, the same set that equals checks, so equal objects always hash alike.
        // With defaults, the first step gives 31 * 2500 + 50000 = 127500. Int arithmetic wraps
        // silently on overflow, which only changes the hash value.
        var result = preferredInitialBufferDurationMs
        result = 31 * result + preferredMinBufferDurationMs
        result = 31 * result + preferredMaxBufferDurationMs
        result = 31 * result + preferredConnectTimeoutMs
        result = 31 * result + preferredReadTimeoutMs
        result = 31 * result + preferredBufferDurationAfterRebufferMs
        result = 31 * result + preferredMinLoadableRetryCount
        result = 31 * result + autoPlayOnLoad.hashCode()
        // Long and Boolean properties contribute their own hashCode. Int properties are added
        // directly, since an Int's hash is its value.
        result = 31 * result + initialStartTimeMs.hashCode()
        result = 31 * result + monitorLiveStream.hashCode()
        result = 31 * result + liveStreamMonitorConfiguration.hashCode()
        // A null nullable property contributes 0.
        result = 31 * result + (asyncCodecProcessing?.hashCode() ?: 0)
        result = 31 * result + tunnelingMode.hashCode()
        result = 31 * result + monitorVFPO.hashCode()
        result = 31 * result + vfpoMonitoringRange.hashCode()
        // contentHashCode pairs with the contentEquals check, so arrays with equal elements give
        // equal hashes. A plain hashCode would hash array identity and let equal objects hash
        // differently.
        result = 31 * result + mediaSessionPlaybackActions.contentHashCode()
        result = 31 * result + (preferredInitialNetworkBandwidth?.hashCode() ?: 0)
        // Int? properties use the value itself with 0 as the fallback, so null and 0 hash the same
        // here while equals still tells them apart.
        result = 31 * result + (preferredMinDurationForQualityIncreaseMs ?: 0)
        result = 31 * result + (preferredMaxDurationForQualityDecreaseMs ?: 0)
        result = 31 * result + (preferredMinDurationToRetainAfterDiscardMs ?: 0)
        result = 31 * result + (preferredBandwidthFraction?.hashCode() ?: 0)
        result = 31 * result + preferredMaxPlaybackRecoveryRetryCount
        result = 31 * result + (preferredTargetLiveOffsetMs?.hashCode() ?: 0)
        result = 31 * result + (preferredMinPlaybackSpeed?.hashCode() ?: 0)
        result = 31 * result + (preferredMaxPlaybackSpeed?.hashCode() ?: 0)
        result = 31 * result + (preferredBufferedFractionToLiveEdgeForQualityIncrease?.hashCode() ?: 0)
        result = 31 * result + (preferredMinLiveStartPosition?.hashCode() ?: 0)
        result = 31 * result + (preferredSeekForwardIncrementMs?.hashCode() ?: 0)
        result = 31 * result + (preferredSeekBackIncrementMs?.hashCode() ?: 0)
        result = 31 * result + (preferredBufferTimeoutMs?.hashCode() ?: 0)
        result = 31 * result + (remoteStopLivePlaybackOnPause?.hashCode() ?: 0)
        result = 31 * result + handleAudioFocus.hashCode()
        result = 31 * result + preferredFallbackMinPlaybackSpeed.hashCode()
        result = 31 * result + preferredFallbackMaxPlaybackSpeed.hashCode()
        result = 31 * result + preferredTargetLiveOffsetIncrementOnRebufferMs.hashCode()
        result = 31 * result + (preferredMaxBitrate ?: 0)
        result = 31 * result + (preferredMinBitrate ?: 0)
        result = 31 * result + preferredBackBufferDurationMs
        result = 31 * result + preferredRetainBackBufferFromKeyframe.hashCode()
        result = 31 * result + recoverablePlayerErrors.contentHashCode()
        return result
    }

    // Mutable, chainable alternative to the constructor. Each setter stores one value and returns
    // this Builder. build() can be called any number of times, and each call creates a new
    // PlaybackProperties from the current field values. The Builder has no locking of its own.
    class Builder {

        /**
         * Fields start at the same values as the constructor defaults, so an untouched Builder
         * builds an object with the same property values as PlaybackProperties(). The back-buffer
         * fields use the literals 0 and false, which equal DEFAULT_BACK_BUFFER_DURATION_MS and
         * DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME, so keep them in step if a default changes.
         */
        private var asyncCodecProcessing: Boolean? = null
        private var autoPlayOnLoad = false
        private var monitorLiveStream = false
        private var monitorVFPO = false
        private var preferredBackBufferDurationMs = 0
        private var preferredBandwidthFraction: Float? = null
        private var preferredBufferTimeoutMs: Long? = null
        private var preferredBufferedFractionToLiveEdgeForQualityIncrease: Float? = null
        private var preferredInitialNetworkBandwidth: Long? = null
        private var preferredMaxBitrate: Int? = null
        private var preferredMaxDurationForQualityDecreaseMs: Int? = null
        private var preferredMaxPlaybackSpeed: Float? = null
        private var preferredMinBitrate: Int? = null
        private var preferredMinDurationForQualityIncreaseMs: Int? = null
        private var preferredMinDurationToRetainAfterDiscardMs: Int? = null
        private var preferredMinLiveStartPosition: Long? = null
        private var preferredMinPlaybackSpeed: Float? = null
        private var preferredRetainBackBufferFromKeyframe = false
        private var preferredTargetLiveOffsetMs: Long? = null
        private var remoteStopLivePlaybackOnPause: Boolean? = null
        private var tunnelingMode = false
        private var preferredInitialBufferDurationMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS
        private var preferredMinBufferDurationMs = DEFAULT_MIN_BUFFER_MS
        private var preferredMaxBufferDurationMs = DEFAULT_MAX_BUFFER_MS
        private var preferredBufferDurationAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        private var preferredConnectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS
        private var preferredReadTimeoutMs = DEFAULT_READ_TIMEOUT_MS
        private var preferredMinLoadableRetryCount = DEFAULT_MIN_LOADABLE_RETRY_COUNT
        private var initialStartTimeMs = -1L
        private var liveStreamMonitorConfiguration = LiveStreamMonitorConfiguration()
        private var vfpoMonitoringRange = DEFAULT_MIN_VFPO..DEFAULT_MAX_VFPO
        /**
         * Holds the companion array itself, not a copy.
         */
        private var mediaSessionPlaybackActions = SUPPORTED_PLAYBACK_ACTIONS
        private var preferredMaxPlaybackRecoveryRetryCount = DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT
        private var handleAudioFocus: Boolean = true
        private var preferredFallbackMinPlaybackSpeed = DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED
        private var preferredFallbackMaxPlaybackSpeed = DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED
        private var preferredTargetLiveOffsetIncrementOnRebufferMs = DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS
        private var preferredSeekForwardIncrementMs: Long? = DEFAULT_SEEK_FORWARD_INCREMENT_MS
        private var preferredSeekBackIncrementMs: Long? = DEFAULT_SEEK_BACK_INCREMENT_MS
        private var recoverablePlayerErrors = SUPPORTED_RECOVERABLE_PLAYER_ERRORS

        /**
         * Only recoverablePlayerErrors filters its input. Every other setter stores its argument
         * unchecked, so, for example, a minimum buffer above the maximum reaches the built object
         * as given. Setters that take a non-null value can fill a nullable field but never clear
         * it back to null; only preferredBufferTimeoutMs and remoteStopLivePlaybackOnPause accept
         * null.
         */
        fun asyncCodecProcessing(asyncCodecProcessing: Boolean) = apply { this.asyncCodecProcessing = asyncCodecProcessing}

        fun autoPlayOnLoad(autoPlayOnLoad: Boolean) = apply { this.autoPlayOnLoad = autoPlayOnLoad}

        /**
         * Passes the fields positionally in exactly the constructor's parameter order.
         * Neighbouring parameters of the same type, such as the Int buffer durations, would still
         * compile if swapped, so a new property must be added at the matching position here and in
         * the constructor, as well as in equals and hashCode.
         */
        fun build() = PlaybackProperties(
            preferredInitialBufferDurationMs,
            preferredMinBufferDurationMs,
            preferredMaxBufferDurationMs,
            preferredConnectTimeoutMs,
            preferredReadTimeoutMs,
            preferredBufferDurationAfterRebufferMs,
            preferredMinLoadableRetryCount,
            autoPlayOnLoad,
            initialStartTimeMs,
            monitorLiveStream,
            liveStreamMonitorConfiguration,
            asyncCodecProcessing,
            tunnelingMode,
            monitorVFPO,
            vfpoMonitoringRange,
            mediaSessionPlaybackActions,
            preferredInitialNetworkBandwidth,
            preferredMinDurationForQualityIncreaseMs,
            preferredMaxDurationForQualityDecreaseMs,
            preferredMinDurationToRetainAfterDiscardMs,
            preferredBandwidthFraction,
            preferredMaxPlaybackRecoveryRetryCount,
            preferredTargetLiveOffsetMs,
            preferredMinPlaybackSpeed,
            preferredMaxPlaybackSpeed,
            preferredBufferedFractionToLiveEdgeForQualityIncrease,
            preferredMinLiveStartPosition,
            preferredSeekForwardIncrementMs,
            preferredSeekBackIncrementMs,
            preferredBufferTimeoutMs,
            remoteStopLivePlaybackOnPause,
            handleAudioFocus,
            preferredFallbackMinPlaybackSpeed,
            preferredFallbackMaxPlaybackSpeed,
            preferredTargetLiveOffsetIncrementOnRebufferMs,
            preferredMaxBitrate,
            preferredMinBitrate,
            preferredBackBufferDurationMs,
            preferredRetainBackBufferFromKeyframe,
            recoverablePlayerErrors
        )

        fun handleAudioFocus(handleAudioFocus: Boolean) = apply { this.handleAudioFocus = handleAudioFocus}

        fun initialStartTimeMs(initialStartTimeMs: Long) = apply { this.initialStartTimeMs = initialStartTimeMs}

        fun liveStreamMonitorConfiguration(liveStreamMonitorConfiguration: LiveStreamMonitorConfiguration) = apply { this.liveStreamMonitorConfiguration = liveStreamMonitorConfiguration}

        /**
         * Stores the caller's array itself, so later writes to it are seen by the Builder and by
         * objects it builds. Unlike recoverablePlayerErrors, no filtering is done here.
         */
        fun mediaSessionPlaybackActions(mediaSessionPlaybackActions: Array<Long>) = apply { this.mediaSessionPlaybackActions = mediaSessionPlaybackActions}

        fun monitorLiveStream(monitorLiveStream: Boolean) = apply { this.monitorLiveStream = monitorLiveStream}

        fun monitorVFPO(monitorVFPO: Boolean) = apply { this.monitorVFPO = monitorVFPO}

        /**
         * The parameter name differs from the field it writes, and negative values pass through
         * unchanged.
         */
        fun preferredBackBufferDurationMs(backBufferDurationMs: Int) = apply { this.preferredBackBufferDurationMs = backBufferDurationMs}

        fun preferredBandwidthFraction(preferredBandwidthFraction: Float) = apply { this.preferredBandwidthFraction = preferredBandwidthFraction}

        fun preferredBufferDurationAfterRebufferMs(preferredBufferDurationAfterRebufferMs: Int) = apply { this.preferredBufferDurationAfterRebufferMs = preferredBufferDurationAfterRebufferMs}

        /**
         * Accepts null, so a previously set timeout can be cleared before build().
         */
        fun preferredBufferTimeoutMs(bufferTimeoutMs: Long?) = apply { this.preferredBufferTimeoutMs = bufferTimeoutMs}

        fun preferredBufferedFractionToLiveEdgeForQualityIncrease(preferredBufferedFractionToLiveEdgeForQualityIncrease: Float) = apply { this.preferredBufferedFractionToLiveEdgeForQualityIncrease = preferredBufferedFractionToLiveEdgeForQualityIncrease}

        fun preferredConnectTimeoutMs(preferredConnectTimeoutMs: Int) = apply { this.preferredConnectTimeoutMs = preferredConnectTimeoutMs}

        fun preferredFallbackMaxPlaybackSpeed(preferredFallbackMaxPlaybackSpeed: Float) = apply { this.preferredFallbackMaxPlaybackSpeed = preferredFallbackMaxPlaybackSpeed}

        fun preferredFallbackMinPlaybackSpeed(preferredFallbackMinPlaybackSpeed: Float) = apply { this.preferredFallbackMinPlaybackSpeed = preferredFallbackMinPlaybackSpeed}

        fun preferredInitialBufferDurationMs(preferredInitialBufferDurationMs: Int) = apply { this.preferredInitialBufferDurationMs = preferredInitialBufferDurationMs}

        fun preferredInitialNetworkBandwidth(preferredInitialNetworkBandwidth: Long) = apply { this.preferredInitialNetworkBandwidth = preferredInitialNetworkBandwidth}

        fun preferredMaxBitrate(preferredMaxBitrate: Int) = apply { this.preferredMaxBitrate = preferredMaxBitrate}

        fun preferredMaxBufferDurationMs(preferredMaxBufferDurationMs: Int) = apply { this.preferredMaxBufferDurationMs = preferredMaxBufferDurationMs}

        fun preferredMaxDurationForQualityDecreaseMs(preferredMaxDurationForQualityDecreaseMs: Int) = apply { this.preferredMaxDurationForQualityDecreaseMs = preferredMaxDurationForQualityDecreaseMs}

        fun preferredMaxPlaybackRecoveryRetryCount(preferredMaxPlaybackRecoveryRetryCount: Int) = apply { this.preferredMaxPlaybackRecoveryRetryCount = preferredMaxPlaybackRecoveryRetryCount}

        fun preferredMaxPlaybackSpeed(preferredMaxPlaybackSpeed: Float) = apply { this.preferredMaxPlaybackSpeed = preferredMaxPlaybackSpeed}

        fun preferredMinBitrate(preferredMinBitrate: Int) = apply { this.preferredMinBitrate = preferredMinBitrate}

        fun preferredMinBufferDurationMs(preferredMinBufferDurationMs: Int) = apply { this.preferredMinBufferDurationMs = preferredMinBufferDurationMs}

        fun preferredMinDurationForQualityIncreaseMs(preferredMinDurationForQualityIncreaseMs: Int) = apply { this.preferredMinDurationForQualityIncreaseMs = preferredMinDurationForQualityIncreaseMs}

        fun preferredMinDurationToRetainAfterDiscardMs(preferredMinDurationToRetainAfterDiscardMs: Int) = apply { this.preferredMinDurationToRetainAfterDiscardMs = preferredMinDurationToRetainAfterDiscardMs}

        fun preferredMinLiveStartPosition(preferredMinLiveStartPosition: Long) = apply { this.preferredMinLiveStartPosition = preferredMinLiveStartPosition}

        fun preferredMinLoadableRetryCount(preferredMinLoadableRetryCount: Int) = apply { this.preferredMinLoadableRetryCount = preferredMinLoadableRetryCount}

        fun preferredMinPlaybackSpeed(preferredMinPlaybackSpeed: Float) = apply { this.preferredMinPlaybackSpeed = preferredMinPlaybackSpeed}

        fun preferredReadTimeoutMs(preferredReadTimeoutMs: Int) = apply { this.preferredReadTimeoutMs = preferredReadTimeoutMs}

        fun preferredRetainBackBufferFromKeyframe(retainBackBufferFromKeyframe: Boolean) = apply { this.preferredRetainBackBufferFromKeyframe = retainBackBufferFromKeyframe}

        /**
         * These two setter names drop the Ms suffix of the fields they write.
         */
        fun preferredSeekBackIncrement(preferredSeekBackIncrementMs: Long) = apply { this.preferredSeekBackIncrementMs = preferredSeekBackIncrementMs}

        fun preferredSeekForwardIncrement(preferredSeekForwardIncrementMs: Long) = apply { this.preferredSeekForwardIncrementMs = preferredSeekForwardIncrementMs}

        fun preferredTargetLiveOffsetIncrementOnRebufferMs(preferredTargetLiveOffsetIncrementOnRebufferMs: Long) = apply { this.preferredTargetLiveOffsetIncrementOnRebufferMs = preferredTargetLiveOffsetIncrementOnRebufferMs}

        fun preferredTargetLiveOffsetMs(preferredTargetLiveOffsetMs: Long) = apply { this.preferredTargetLiveOffsetMs = preferredTargetLiveOffsetMs}

        // An empty array is kept as is; otherwise only supported error codes are retained
        fun recoverablePlayerErrors(recoverablePlayerErrors: Array<String>): Builder {
            // An empty input and an input with no supported codes both end as an empty array, so
            // either way the built object lists no recoverable errors.
            if (recoverablePlayerErrors.isEmpty()) {
                this.recoverablePlayerErrors = recoverablePlayerErrors;
            } else {
                // Filtering keeps input order and duplicates: ["40020E", "XYZ", "40020E"] becomes
                // ["40020E", "40020E"]. Matching uses exact, case-sensitive string equality, so
                // "40020e" is dropped.
                val supportedErrors =
                    recoverablePlayerErrors.filter { SUPPORTED_RECOVERABLE_PLAYER_ERRORS.contains(it) }
                // filter returns a List, which is converted back because the property type is
                // Array<String>. The stored array is a new one, not the caller's.
                this.recoverablePlayerErrors = supportedErrors.toTypedArray()
            }
            // Returns this Builder explicitly, so the call chains like the apply-based setters.
            return this;
        }

        fun remoteStopLivePlaybackOnPause(remoteStopLivePlaybackOnPause: Boolean?) = apply { this.remoteStopLivePlaybackOnPause = remoteStopLivePlaybackOnPause}

        fun tunnelingMode(tunnelingMode: Boolean) = apply { this.tunnelingMode = tunnelingMode}

        fun vfpoMonitoringRange(vfpoMonitoringRange: IntRange) = apply { this.vfpoMonitoringRange = vfpoMonitoringRange}
    }

    // Defaults shared by the constructor and Builder. const values are inlined into the code that
    // reads them at compile time, so changing one requires recompiling those callers.
    companion object {

        const val DEFAULT_BACK_BUFFER_DURATION_MS = 0
        const val DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500
        /**
         * The minimum and maximum buffer defaults are both 50000 ms, so by default the two bounds
         * coincide.
         */
        const val DEFAULT_MIN_BUFFER_MS = 50000
        const val DEFAULT_MAX_BUFFER_MS = 50000
        const val DEFAULT_CONNECT_TIMEOUT_MS = 20000
        const val DEFAULT_READ_TIMEOUT_MS = 20000
        const val DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000
        const val DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3
        /**
         * The default monitoring range built from these, 15000..40000, is inclusive at both ends.
         */
        const val DEFAULT_MIN_VFPO = 15000
        const val DEFAULT_MAX_VFPO = 40000
        const val DEFAULT_MAX_PLAYBACK_RECOVERY_RETRY_COUNT = 3
        /**
         * The fallback speeds sit 0.03 on either side of normal speed 1.0.
         */
        const val DEFAULT_FALLBACK_MIN_PLAYBACK_SPEED = 0.97f
        const val DEFAULT_FALLBACK_MAX_PLAYBACK_SPEED = 1.03f
        /**
         * Unlike the Int millisecond defaults above, these defaults are Long to match their Long
         * properties.
         */
        const val DEFAULT_TARGET_LIVE_OFFSET_INCREMENT_ON_REBUFFER_MS = 500L
        const val DEFAULT_SEEK_FORWARD_INCREMENT_MS = 15000L
        const val DEFAULT_SEEK_BACK_INCREMENT_MS = 5000L
        const val DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME = false

        // Media session playback action flags
        @JvmField
        val SUPPORTED_PLAYBACK_ACTIONS: Array<Long> = arrayOf(
            512L,
            4L,
            2L,
            1L,
            1048576L
        )

        /**
         * The Builder compares these codes against caller input as exact strings.
         */
        const val MEDIA_PLAYBACK_FAILURE_ERROR = "400208";
        const val INVALID_LIVE_MEDIA_SEGMENT_ERROR = "40020D";
        const val NETWORK_CONNECTION_FAILURE_ERROR = "40020E";
        const val NETWORK_END_POINT_UNREACHABLE_ERROR = "40020F";

        @JvmField
        val SUPPORTED_RECOVERABLE_PLAYER_ERRORS = arrayOf(MEDIA_PLAYBACK_FAILURE_ERROR,
            INVALID_LIVE_MEDIA_SEGMENT_ERROR, NETWORK_CONNECTION_FAILURE_ERROR, NETWORK_END_POINT_UNREACHABLE_ERROR)
    }
}

/**
 * Top-level constants compile onto a file-level class for Java callers. TIME_UNSET is one above
 * Long.MIN_VALUE, so it never equals TIME_END_OF_SOURCE and the two sentinels can be told apart.
 */
const val TIME_UNSET = -9223372036854775807L
const val TIME_END_OF_SOURCE = Long.MIN_VALUE
/**
 * -1 marks unset indices, positions, lengths, ratios and percentages, so code must test for it
 * before treating such a value as real.
 */
const val INDEX_UNSET = -1
const val POSITION_UNSET = -1
const val LENGTH_UNSET = -1
const val RATIO_UNSET = -1f
const val PERCENTAGE_UNSET = -1

const val EMPTY_TEXT = ""
const val UNKNOWN = "UNKNOWN"
/**
 * The numeric unknown markers are each -1 in their own type, while the DEFAULT_ values below are
 * zero and false, so an unknown value and a zero default stay distinct.
 */
const val UNKNOWN_DOUBLE_VAL = -1.0
const val UNKNOWN_FLOAT_VAL = -1.0f
const val UNKNOWN_LONG_VAL = -1L
const val UNKNOWN_INT_VAL = -1

const val DEFAULT_DOUBLE_VAL = 0.0
const val DEFAULT_FLOAT_VAL = 0.0f
const val DEFAULT_INT_VAL = 0
const val DEFAULT_LONG_VAL = 0L
const val DEFAULT_BOOL_VAL = false

/**
 * These defaults sit at file level rather than in the companion object, so they are read without a
 * PlaybackProperties qualifier.
 */
const val DEFAULT_MONITORING_TIME_INTERVAL_MS = 10000
const val DEFAULT_LIVE_EDGE_POSITION_THRESHOLD = 20
const val DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD = 40
