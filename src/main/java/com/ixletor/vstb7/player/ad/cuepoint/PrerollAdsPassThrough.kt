package com.ixletor.vstb7.player.ad.cuepoint

/**
 * A function intercepting at what point the preroll ads may be presented.
 */
internal typealias PrerollAdsPassThrough = suspend (Boolean) -> Boolean

/**
 * The default pass-through: returns its input unchanged.
 */
internal val defaultPrerollAdsPassThrough: PrerollAdsPassThrough = { it }
