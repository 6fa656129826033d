package com.ixletor.vstb7.player.offline.model

import androidx.annotation.Keep

import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * A data class representing stream preferences for downloading.
 * This class holds information about preferred track variants for video, audio, and text streams.
 *
 * @property preferredVideoVariant The preferred video track variant for downloading.
 * Defaults to a video variant with BITRATE_UNKNOWN.
 * @property preferredAudioVariants An array of preferred audio track variants for downloading.
 * Defaults to an empty array.
 * @property preferredTextVariants An array of preferred text/subtitle track variants for downloading.
 * Defaults to an empty array.
 */
@Keep
public data class DownloadStreamPreference(
    val preferredVideoVariant: TrackVariantInfo = TrackVariantInfo.videoBuilder().bitRate(BITRATE_UNKNOWN).build(),
    val preferredAudioVariants: Array<TrackVariantInfo> = emptyArray(),
    val preferredTextVariants: Array<TrackVariantInfo> = emptyArray()
) {
    /**
     * Overridden because the generated equals compares arrays by reference; contentEquals makes
     * two preferences with the same variants equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadStreamPreference

        if (preferredVideoVariant != other.preferredVideoVariant) return false
        if (!preferredAudioVariants.contentEquals(other.preferredAudioVariants)) return false
        if (!preferredTextVariants.contentEquals(other.preferredTextVariants)) return false

        return true
    }

    /**
     * Must stay in step with equals: contentHashCode hashes array elements, so equal preferences
     * give equal hashes.
     */
    override fun hashCode(): Int {
        var result = preferredVideoVariant.hashCode()
        result = 31 * result + preferredAudioVariants.contentHashCode()
        result = 31 * result + preferredTextVariants.contentHashCode()
        return result
    }
}
