/*
 * Two-valued seeking flag, ACTIVE or INACTIVE, kept as an enum.
 */
package com.ixletor.vstb7.player.model

enum class SeekingState {
    ACTIVE,
    INACTIVE
}
