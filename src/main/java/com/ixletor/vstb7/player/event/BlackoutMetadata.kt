/*
 * Timeline metadata pairing a blackout decision with an optional, nullable URL.
 */
package com.ixletor.vstb7.player.event

data class BlackoutMetadata(
    val blackoutAction: BlackoutAction,
    val blackoutUrl: String? = null,
): StreamTimelineMetadata
