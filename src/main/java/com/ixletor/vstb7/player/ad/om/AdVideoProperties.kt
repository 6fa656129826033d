/*
 * Holds an ad's duration in milliseconds and its audio volume.
 */
package com.ixletor.vstb7.player.ad.om

data class AdVideoProperties(val adDurationMs: Long, val adAudioVolume: Float)
