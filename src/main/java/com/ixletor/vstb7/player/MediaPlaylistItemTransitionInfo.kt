/*
 * Carries the item that playback moved to, plus an integer code for what caused the move.
 */
package com.ixletor.vstb7.player

data class MediaPlaylistItemTransitionInfo(
    val mediaPlaylistItem: MediaPlaylistItem,
    val transitionTrigger: Int
)
