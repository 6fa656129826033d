/*
 * Declares caption styling and sizing setters whose default bodies do nothing, so an
 * implementation overrides only the ones it supports.
 */
package com.ixletor.vstb7.player.text

interface CaptionSettingsSelector {
    fun setUserDefaultStyle() { }
    fun setUserDefaultTextSize() { }
    fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) { }
    fun setStyle(captionStyle: CaptionStyle) { }
    fun setFixedTextSize(unit: Int, size: Float) { }
    fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean = false) { }
}
