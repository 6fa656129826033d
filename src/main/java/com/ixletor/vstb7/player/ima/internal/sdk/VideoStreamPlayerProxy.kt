/*
 * Forwards each IMA video stream player call to a replaceable delegate and logs every call at
 * trace level. While no delegate is set, the void calls do nothing, progress reports that video
 * time is not ready, and volume reports a default value.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import androidx.media3.common.util.UnstableApi
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.ixletor.vstb7.player.ima.internal.logger

/**
 * Forwards every [VideoStreamPlayer] call to the current [delegate], if one is set.
 */
@UnstableApi
class VideoStreamPlayerProxy : VideoStreamPlayer {
  /**
   * Volatile, so a delegate swapped on one thread is seen by calls arriving on another.
   */
  @Volatile var delegate: VideoStreamPlayer? = null

  companion object {
    private const val DEFAULT_VOLUME = 100
  }

  override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
    logger.trace { "loadUrl in StreamPlayer url=$url subtitlesCount=${subtitles.size} delegate=${delegate?.hashCode()}" }
    delegate?.loadUrl(url, subtitles)
  }

  override fun getContentProgress(): VideoProgressUpdate {
    logger.trace { "getContentProgress in StreamPlayer delegate=${delegate?.hashCode()}" }
    // Without a delegate, IMA is told that content time is not available yet.
    return delegate?.contentProgress ?: VideoProgressUpdate.VIDEO_TIME_NOT_READY
  }

  override fun pause() {
    logger.trace { "pause in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.pause()
  }

  override fun resume() {
    logger.trace { "resume in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.resume()
  }

  override fun seek(seekPositionMs: Long) {
    logger.trace { "seek in StreamPlayer posMs=$seekPositionMs delegate=${delegate?.hashCode()}" }
    delegate?.seek(seekPositionMs)
  }

  override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
    logger.trace { "addCallback in StreamPlayer callback=$videoStreamPlayerCallback delegate=${delegate?.hashCode()}" }
    delegate?.addCallback(videoStreamPlayerCallback)
  }

  override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayer.VideoStreamPlayerCallback) {
    logger.trace { "removeCallback in StreamPlayer callback=$videoStreamPlayerCallback delegate=${delegate?.hashCode()}" }
    delegate?.removeCallback(videoStreamPlayerCallback)
  }

  override fun onAdBreakStarted() {
    logger.trace { "AdBreak Started in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.onAdBreakStarted()
  }

  override fun onAdBreakEnded() {
    logger.trace { "AdBreak Ended in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.onAdBreakEnded()
  }

  override fun onAdPeriodStarted() {
    logger.trace { "onAdPeriodStarted in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.onAdPeriodStarted()
  }

  override fun onAdPeriodEnded() {
    logger.trace { "onAdPeriodEnded in StreamPlayer delegate=${delegate?.hashCode()}" }
    delegate?.onAdPeriodEnded()
  }

  override fun getVolume(): Int {
    logger.trace { "getVolume in StreamPlayer delegate=${delegate?.hashCode()}" }
    // Falls back to 100 when there is no delegate to ask.
    return delegate?.volume ?: DEFAULT_VOLUME
  }
}
