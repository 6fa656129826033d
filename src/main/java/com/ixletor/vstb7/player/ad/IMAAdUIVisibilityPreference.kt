/*
 * Names three ad UI visibility choices, from attribution with countdown down to none.
 */
package com.ixletor.vstb7.player.ad

enum class IMAAdUIVisibilityPreference {
    AD_ATTRIBUTION, AD_ATTRIBUTION_AND_COUNTDOWN, NONE
}
