/*
 * Two-value enum marking buffering as either active or inactive.
 */
package com.ixletor.vstb7.player.model

enum class BufferingState {
    ACTIVE,
    INACTIVE,
}
