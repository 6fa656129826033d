/*
 * Defines four player actions: LOAD, PLAY, PAUSE and STOP, carrying no logic.
 */
package com.ixletor.vstb7.player.model

enum class PlayerAction {
    LOAD,
    PLAY,
    PAUSE,
    STOP
}
