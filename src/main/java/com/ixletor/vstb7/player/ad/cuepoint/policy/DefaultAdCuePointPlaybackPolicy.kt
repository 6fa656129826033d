/*
 * Holds the five ad playback rule codes (fast-forward, rewind, interrupt, auto-seek, repeat) that
 * the policy handler reads through its adPlaybackPolicy. Each rule starts at a fixed default code,
 * and setAdPlaybackRules replaces all five at once, with no per-rule setter. The getters only
 * expose the current values, and any Int is stored as given, with no range check.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.ad.AdPlaybackPolicy

class DefaultAdCuePointPlaybackPolicy : AdPlaybackPolicy {

    private var innerFastForwardRule: Int = 102
    private var innerRewindRule: Int = 203
    private var innerInterruptRule: Int = 302
    private var innerAutoSeekRule: Int = 401
    private var innerRepeatRule: Int = 500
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
    override fun setAdPlaybackRules(
        fastForwardRule: Int,
        rewindRule: Int,
        interruptRule: Int,
        autoSeekRule: Int,
        repeatRule: Int
    ) {
        this.innerFastForwardRule = fastForwardRule
        this.innerRewindRule = rewindRule
        this.innerInterruptRule = interruptRule
        this.innerAutoSeekRule = autoSeekRule
        this.innerRepeatRule = repeatRule
    }
}
