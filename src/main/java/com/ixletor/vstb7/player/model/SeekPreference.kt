/*
 * Defines two seek preferences, EXACT and CLOSEST_SYNC, with no logic attached.
 */
package com.ixletor.vstb7.player.model

enum class SeekPreference {
    EXACT,
    CLOSEST_SYNC
}
