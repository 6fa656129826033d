/*
 * Each constant carries the literal key string used when parsing fallback image properties.
 */
package com.ixletor.vstb7.player.ad

/**
 * Icon fallback image properties to parse.
 */
enum class IconClickFallbackImageProperty(val key: String) {
    PROGRAM("program"),
    WIDTH("width"),
    HEIGHT("height"),
    ALT_TEXT("AltText"),
    TYPE("type"),

    /**
     * Capitalized keys, set apart by a blank line from the mostly lowercase ones above.
     */
    ICON_CLICK_FALLBACK_IMAGES("IconClickFallbackImages"),
    STATIC_RESOURCE("StaticResource"),
}
