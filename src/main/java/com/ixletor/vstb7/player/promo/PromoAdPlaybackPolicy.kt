/*
 * Holds the five ad playback rule codes (fast forward, rewind, interrupt, auto seek, repeat) that
 * a policy handler reads through the read-only overrides. Each rule starts at its companion
 * constant and changes only through setAdPlaybackRules, which replaces all five together.
 */
package com.ixletor.vstb7.player.promo

import com.ixletor.vstb7.player.ad.AdPlaybackPolicy

/**
 * Default promo AdPlaybackPolicy, used with DefaultAdCuePointPlaybackPolicyHandler
 */
internal class PromoAdPlaybackPolicy : AdPlaybackPolicy {

    /**
     * Starting codes for a fresh instance; nothing in this class checks incoming values against
     * them.
     */
    companion object {
        private const val FAST_FORWARD_RULE_ALLOWED = 100
        private const val REWIND_RULE_ALLOWED = 200
        private const val INTERRUPT_RULE_ALLOWED = 302
        private const val AUTO_SEEK_RULE_ALLOWED = 403
        private const val REPEAT_RULE_ALLOWED = 501
    }

    private var innerFastForwardRule: Int = FAST_FORWARD_RULE_ALLOWED
    private var innerRewindRule: Int = REWIND_RULE_ALLOWED
    private var innerInterruptRule: Int = INTERRUPT_RULE_ALLOWED
    private var innerAutoSeekRule: Int = AUTO_SEEK_RULE_ALLOWED
    private var innerRepeatRule: Int = REPEAT_RULE_ALLOWED

    override val autoSeekRule: Int
        get() = innerAutoSeekRule

    override val fastForwardRule: Int
        get() = innerFastForwardRule

    override val interruptRule: Int
        get() = innerInterruptRule

    override val repeatRule: Int
        get() = innerRepeatRule

    override val rewindRule: Int
        get() = innerRewindRule

    /**
     * Assigns every rule without validation, so readers see exactly the passed codes until the
     * next call.
     */
    override fun setAdPlaybackRules(
        fastForwardRule: Int,
        rewindRule: Int,
        interruptRule: Int,
        autoSeekRule: Int,
        repeatRule: Int
    ) {
        innerFastForwardRule = fastForwardRule
        innerRewindRule = rewindRule
        innerInterruptRule = interruptRule
        innerAutoSeekRule = autoSeekRule
        innerRepeatRule = repeatRule
    }
}
