package com.ixletor.vstb7.player.ad

/**
 * An enumeration of the Industry Icon properties and their keys.
 */
internal enum class IndustryIconProperty(val key: String) {
    /**
     * Each key matches the name of the IndustryIcon property with the same meaning.
     */
    ICON_PROGRAM("program"),
    ICON_WIDTH("width"),
    ICON_HEIGHT("height"),
    ICON_X_POSITION("xPosition"),
    ICON_Y_POSITION("yPosition"),
    ICON_OFFSET("offset"),
    ICON_DURATION("duration"),
    ICON_API_FRAMEWORK("apiFramework"),
    ICON_ALT_TEXT("altText")
}
