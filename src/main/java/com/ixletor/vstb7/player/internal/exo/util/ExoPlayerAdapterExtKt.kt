/*
 * Extensions on ExoPlayerAdapter that report buffer state from its position properties and
 * classify decoders as software or hardware through its codec checks.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.annotation.TargetApi
import android.os.Build
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter

/**
 * [BufferedRange] : Returns current playing position and buffered duration in ms
 */
@UnstableApi
internal fun ExoPlayerAdapter.getBufferedRange(): BufferedRange {
    val currentPlayPosition = currentPlayerPosition
    val bufferedPosition = bufferedPosition

    val bufferedPercent = bufferedPercentage

    // Clamped at zero: at position 5000 ms with buffered position 4000 ms the result is 0.
    var bufferedDuration = bufferedPosition - currentPlayPosition
    if (bufferedDuration < 0) {
        bufferedDuration = 0
    }
    adapterLogger.trace { "Buffered $bufferedDuration ms, $bufferedPercent%" }

    return BufferedRange(currentPlayPosition, bufferedDuration)
}

@UnstableApi
internal fun ExoPlayerAdapter.getCodecType(decoderName: String) =
    if (isSoftwareCodec(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE

/**
 * Same classification through the API 29 check, marked for Android Q and up.
 */
@TargetApi(Build.VERSION_CODES.Q)
@UnstableApi
internal fun ExoPlayerAdapter.getCodecTypeV29(decoderName: String) =
    if (isSoftwareCodecV29(decoderName)) CodecType.SOFTWARE else CodecType.HARDWARE
