/*
 * Suggested actions for timeline events, each with its own camelCase string.
 */
package com.ixletor.vstb7.player.event

enum class Action(val actionString: String) {
    NONE("none"),
    START_PLAYBACK("startPlayback"),
    STOP_PLAYBACK("stopPlayback"),
    DISPLAY("display"),
    HIDE("hide")
}
