package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.player.text.CaptionSettingsSelector

/**
 * Caption settings selector that relies on the default implementations of [CaptionSettingsSelector].
 * */
class DefaultCaptionSettingsSelector: CaptionSettingsSelector {
}
