package com.ixletor.vstb7.player

/*
 * Playlist preload configurations.
 *
 * @property preloadingDurationMs the time duration to determine if the preloaded media source should be prepared. This
 *           can be used if the next media source URL may only be good for a limited amount of time and if the preloaded
 *           media source would need to be reprepared for it to work. The default preload time is set to 5 seconds.
 * @property currentPlayingIndex When preloading a playlist, this indicates currently playing item index. */
data class PlaylistPreloadConfiguration(
    val preloadingDurationMs: Long = 5_000L,
    val currentPlayingIndex: Int = 0
)
