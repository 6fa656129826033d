/*
 * Enumerates the DRM schemes, with NONE meaning no DRM applies.
 */
package com.ixletor.vstb7.player.model

/**
 *
 * DRM type.
 *
 */
 enum class DRMScheme {
    NONE,
    WIDEVINE,
    PLAYREADY,
    CLEARKEY
}
