package com.ixletor.vstb7.player.ima

import androidx.media3.common.AdViewProvider
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdControllable

/**
 * An interface that describes an IMA player.
 *
 */
interface IMAPlayer : AdComposedPlayer, AdControllable {

  /** Attaches the ad provider view; does nothing by default. */
  fun attachAdProviderView(adViewProvider: AdViewProvider) {}
}
