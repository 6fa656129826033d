/*
 * Lists six playback states as plain enum values, with no transitions defined.
 */
package com.ixletor.vstb7.player.model

enum class PlaybackState {
    IDLE,
    LOADING,
    LOADED,
    STARTED,
    PAUSED,
    STOPPING
}
