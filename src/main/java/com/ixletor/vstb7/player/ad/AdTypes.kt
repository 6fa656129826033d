package com.ixletor.vstb7.player.ad

const val PARAM_AD_BREAK_INFO = "ad_break_info"
const val PARAM_AD_INFO = "ad_info"

const val TEXT_VALUE_UNKNOWN = "UNDEFINED"
const val VALUE_UNKNOWN = Int.MIN_VALUE
const val TIME_VALUE_UNKNOWN = -1.0
const val DEFAULT_TIME_POSITION_POSTROLL: Long = -1

const val CONTINUOUS_PLAYBACK = "vconp"
/**
 * False is "1" and true is "2", unlike the 0/1 muted flags below.
 */
const val CONTINUOUS_PLAYBACK_FALSE = "1"
const val CONTINUOUS_PLAYBACK_TRUE = "2"

const val WILL_AD_AUTO_PLAY = "vpa"
const val WILL_AD_AUTO_PLAY_FALSE = "click"
const val WILL_AD_AUTO_PLAY_TRUE = "auto"

const val WILL_AD_PLAY_MUTED = "vpmute"
const val WILL_AD_PLAY_MUTED_FALSE = "0"
const val WILL_AD_PLAY_MUTED_TRUE = "1"

/**
 * Helper function to convert contentTime (in Double) into position of pre-roll, mid-roll or post-roll.
 * A time offset of -1.0 marks the post-roll position.
 */
fun contentTimeToAdContentTimePosition (timeOffset : Double) : AdContentTimePosition {
    return when {
        // Kotlin compares Doubles by value here, so -0.0 also counts as pre-roll.
        timeOffset == 0.0 -> AdContentTimePosition.PREROLL
        // Only exactly -1.0 is post-roll; any other negative offset falls through to mid-roll.
        timeOffset == TIME_VALUE_UNKNOWN -> AdContentTimePosition.POSTROLL
        else -> AdContentTimePosition.MIDROLL
    }
}
