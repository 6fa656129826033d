/*
 * Defines three resize modes, FILL, FIT and ZOOM, with no behaviour attached.
 */
package com.ixletor.vstb7.player.model

enum class ResizeMode {
    FILL,
    FIT,
    ZOOM
}
