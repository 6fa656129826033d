package com.ixletor.vstb7.player.internal.exo.util

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/**
 * Returns the number of times the video decoder dropped to a keyframe
 * @return Dropped-to-keyframe count, or -1 if no video decoder counters are available
 */
@UnstableApi
internal fun ExoPlayer.getDroppedToKeyframeCount(): Int {
    val decoderCounters = videoDecoderCounters
    // ensureUpdated is called before reading so that counter values written on the playback thread
    // are visible on this thread.
    decoderCounters?.ensureUpdated()
    val droppedFramesCount = decoderCounters?.droppedToKeyframeCount ?: -1
    return droppedFramesCount
}

/**
 * Returns the average video frame processing offset so far.
 *
 * @return Average video frame processing offset in microseconds, or -1 if it is not available.
 */
@UnstableApi
internal fun ExoPlayer.getVideoFrameProcessingOffsetAverage(): Long {
    val currentVideoFormat = videoFormat
    val decoderCounters = videoDecoderCounters

    val averageOffset: Long
    // Returns -1 when there is no current video format or no decoder counters.
    return if (currentVideoFormat == null || decoderCounters == null) {
        -1L
    } else {
        val videoFrameProcessingOffsetCount = decoderCounters.videoFrameProcessingOffsetCount
        // A count of zero returns -1 to avoid dividing by zero. Otherwise, for example, a total of
        // 9000 µs over 3 frames gives an average of 3000 µs.
        averageOffset = if (videoFrameProcessingOffsetCount == 0) {
            -1L
        } else {
            (decoderCounters.totalVideoFrameProcessingOffsetUs.toDouble() / videoFrameProcessingOffsetCount.toDouble()).toLong()
        }
        averageOffset
    }
}
