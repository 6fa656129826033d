package com.ixletor.vstb7.player.ad

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Base interface for parameters that specify what to do during ad playback.
 */
interface AdPlaybackPolicy {

    /**
     * Trick-play fast-forward rules identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
            TRICK_FW_PLAY_ALL,
            TRICK_FW_PLAY_FIRST,
            TRICK_FW_PLAY_LAST,
            TRICK_FW_SKIP_ALL)
    /**
     * SOURCE retention makes this a lint-only check. An arbitrary Int still compiles and reaches
     * the implementation unchecked.
     */
    annotation class PlaybackFastForwardRule

    /**
     * Trick-play rewind rules identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
            TRICK_RW_PLAY_ALL,
            TRICK_RW_PLAY_FIRST,
            TRICK_RW_PLAY_LAST,
            TRICK_RW_SKIP_ALL)
    /**
     * Rewind values sit in the 200 block, disjoint from fast-forward's 100 block. A constant
     * passed to the wrong rule therefore never matches a value of that rule.
     */
    annotation class PlaybackRewindRule

    /**
     * Interrupted-play rules identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
            INTERRUPT_SKIP,
            INTERRUPT_RESTART,
            INTERRUPT_RESUME)
    /**
     * Three interrupt values, 300 to 302. INTERRUPT_RESUME (302) is the default for interruptRule.
     */
    annotation class PlaybackInterruptedRule

    /**
     * Automatic-seek rules identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
            AUTO_SEEK_SKIP_ALL,
            AUTO_SEEK_PLAY_PREROLL,
            AUTO_SEEK_PLAY_MIDROLL,
            AUTO_SEEK_PLAY_ALL)
    /**
     * Four auto-seek values, 400 to 403. AUTO_SEEK_PLAY_ALL (403) is the default for autoSeekRule.
     */
    annotation class PlaybackAutoSeekRule

    /**
     * Repeated-play rules identifiers.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
            REPEAT_ALWAYS_PLAY,
            REPEAT_PLAY_ONCE)
    /**
     * Only two repeat values, 500 and 501. REPEAT_PLAY_ONCE (501) is the default for repeatRule.
     */
    annotation class PlaybackRepeatedRule

    /**
     * Currently configured fast-forward ad policy.
     */
    @PlaybackFastForwardRule
    val fastForwardRule: Int

    /**
     * Currently configured rewind ad policy.
     */
    @PlaybackRewindRule
    val rewindRule: Int

    /**
     * Currently configured interrupted ad policy.
     */
    @PlaybackInterruptedRule
    val interruptRule: Int

    /**
     * Currently configured automatic-seek ad policy.
     */
    @PlaybackAutoSeekRule
    val autoSeekRule: Int

    /**
     * Currently configured repeated ad policy.
     */
    @PlaybackRepeatedRule
    val repeatRule: Int

    /**
     * Sets the possible ad playback policies.
     * If some policy argument is missing a default value is used:
     * - [fastForwardRule] = [AdPlaybackPolicy.TRICK_FW_PLAY_ALL].
     * - [rewindRule] = [AdPlaybackPolicy.TRICK_RW_PLAY_ALL].
     * - [interruptRule] = [AdPlaybackPolicy.INTERRUPT_RESUME].
     * - [autoSeekRule] = [AdPlaybackPolicy.AUTO_SEEK_PLAY_ALL].
     * - [repeatRule] = [AdPlaybackPolicy.REPEAT_PLAY_ONCE].
     *
     * @param fastForwardRule New [PlaybackFastForwardRule], default [TRICK_FW_PLAY_ALL].
     * @param rewindRule New [PlaybackRewindRule], default [TRICK_RW_PLAY_ALL].
     * @param interruptRule New [PlaybackInterruptedRule], default [INTERRUPT_RESUME].
     * @param autoSeekRule New [PlaybackAutoSeekRule], default [AUTO_SEEK_PLAY_ALL].
     * @param repeatRule New [PlaybackRepeatedRule], default [REPEAT_PLAY_ONCE].
     */
    fun setAdPlaybackRules(
            @PlaybackFastForwardRule fastForwardRule: Int = TRICK_FW_PLAY_ALL,
            @PlaybackRewindRule rewindRule: Int = TRICK_RW_PLAY_ALL,
            @PlaybackInterruptedRule interruptRule: Int = INTERRUPT_RESUME,
            @PlaybackAutoSeekRule autoSeekRule: Int = AUTO_SEEK_PLAY_ALL,
            @PlaybackRepeatedRule repeatRule: Int = REPEAT_PLAY_ONCE
    )

    /**
     * Each rule family owns its own hundreds block: fast-forward 1xx, rewind 2xx, interrupt 3xx,
     * auto-seek 4xx, repeat 5xx. Values never overlap across families, and a new constant must
     * stay inside its family's block. The defaults of setAdPlaybackRules point at these constants,
     * and Kotlin overrides cannot redeclare default values, so every implementation receives these
     * same defaults. For example, setAdPlaybackRules(rewindRule = TRICK_RW_SKIP_ALL) passes 203
     * for rewind together with 100, 302, 403 and 501 for the other four rules, not their current
     * values.
     */
    companion object {
        // Period interval representing 00:00:00 to roughly 01:00:00.
        /**
         * Play all ads in interval [00:00:00 to 01:00:00) during user-initiated fast-forward operations.
         * This is the default for [fastForwardRule].
         */
        const val TRICK_FW_PLAY_ALL = 100
        /**
         * Play only the first ad in interval [00:00:00 to 01:00:00) during user-initiated fast-forward operations.
         */
        const val TRICK_FW_PLAY_FIRST = 101
        /**
         * Play only the last ad in interval [00:00:00 to 01:00:00) during user-initiated fast-forward operations.
         */
        const val TRICK_FW_PLAY_LAST = 102
        /**
         * Skip all ads in interval [00:00:00 to 01:00:00) during user-initiated fast-forward operations.
         */
        const val TRICK_FW_SKIP_ALL = 103

        // Period interval representing 00:00:00 to roughly 01:00:00.
        /**
         * Play all ads in interval [00:00:00 to 01:00:00) during user-initiated rewind operations.
         * This is the default for [rewindRule].
         */
        const val TRICK_RW_PLAY_ALL = 200
        /**
         * Play only the first ad in interval [00:00:00 to 01:00:00) during user-initiated rewind operations.
         */
        const val TRICK_RW_PLAY_FIRST = 201
        /**
         * Play only the last ad in interval [00:00:00 to 01:00:00) during user-initiated rewind operations.
         */
        const val TRICK_RW_PLAY_LAST = 202
        /**
         * Skip all ads in interval [00:00:00 to 01:00:00) during user-initiated rewind operations.
         */
        const val TRICK_RW_SKIP_ALL = 203

        // Period interval representing 00:00:00 to roughly 01:00:00.
        /**
         * The playback of any ad in interval [00:00:00 [to 01:00:00) interrupted.
         * In this case there is not enough ad time to continue playing the interval so playback skips to the point where the ad is scheduled.
         * Example: If a player seeks/resumes at 00:59:25 and there is a midroll at 01:01:00 which would make
         * the [AdBreakInfo#durationBeforeNextMs] from 00:59:30 to 01:00:00, then the player will skip to 01:01:00.
         */
        const val INTERRUPT_SKIP = 300
        /**
         * The playback of any ad in interval [00:00:00 to 01:00:00) interrupted and skipped to continue
         * after the playback of the interrupted ad finished.
         */
        const val INTERRUPT_RESTART = 301
        /**
         * The playback of any ad in interval [00:00:00 to 01:00:00) interrupted and resumes after the
         * interrupted ad finishes. This is the default for [interruptRule].
         */
        const val INTERRUPT_RESUME = 302

        // Period interval representing 00:00:00 to roughly 01:00:00.
        /**
         * Skip all ads that were previously automatically played during user-initiated forward/rewind operations in interval [00:00:00 to 01:00:00).
         */
        const val AUTO_SEEK_SKIP_ALL = 400
        /**
         * Play only the previously skipped ads as preroll ads during user-initiated forward/rewind operations in interval [00:00:00 to 01:00:00).
         */
        const val AUTO_SEEK_PLAY_PREROLL = 401
        /**
         * Play only the previously skipped ads as midroll ads during user-initiated forward/rewind operations in interval [00:00:00 to 01:00:00).
         */
        const val AUTO_SEEK_PLAY_MIDROLL = 402
        /**
         * Play all the previously skipped ads during user-initiated forward/rewind operations in interval [00:00:00 to 01:00:00).
         * This is the default for [autoSeekRule].
         */
        const val AUTO_SEEK_PLAY_ALL = 403

        // Period interval representing 00:00:00 to roughly 01:00:00.
        /**
         * Always play the ads in interval [00:00:00 to 01:00:00) during playback.
         */
        const val REPEAT_ALWAYS_PLAY = 500
        /**
         * Play the ads in interval [00:00:00 to 01:00:00) during playback only once (if they have not been played previously).
         * This is the default for [repeatRule].
         */
        const val REPEAT_PLAY_ONCE = 501
    }
}
