package com.ixletor.vstb7.player.offline.model

import androidx.annotation.Keep
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * A two-character code, such as "en", passes the language check in the builder.
 */
private const val ISO_639_1_LEN = 2

/**
 * A three-character code, such as "eng", passes the same check.
 */
private const val ISO_639_2_LEN = 3

/**
 * DataClass to set the offline download request parameters
 *
 * @property drmLicenseURL content's drm license url , can be null if drmScheme is NONE
 * @property metadata custom metadata provided by the app
 * @property id download id, defaults to the media url
 * @property expiration download expiration time in epoch time value (timestamp)
 * @property playbackExpiryDuration offline playback expiry, the value (in seconds) indicates the
 * length of time from the start of first offline playback after which the content expires
 * Offline DRM playback before first use - 0: The asset does not expire between download and when
 * playback begins. Note, however, that the asset still expires playbackExpiryDuration  seconds after offline playback begins.
 */
@Keep
data class DownloadRequest(val mediaURL: String,
                           val mediaType: MediaType,
                           val drmLicenseURL: String?,
                           val drmScheme: DRMScheme,
                           val downloadStreamPreference: DownloadStreamPreference,
                           val metadata: String,
                           val id: String = mediaURL,
                           val expiration: Long,
                           val playbackExpiryDuration: Long) {

    @Keep
    class Builder {
        /**
         * Stays null unless drmLicenseURL() is called, and build() rejects that while drmScheme is
         * not NONE.
         */
        private var drmLicenseURL: String? = null
        private var expiration: Long = 0
        private var playbackExpiryDuration: Long = 0
        private var mediaURL: String = ""
        private var mediaType: MediaType = MediaType.DASH
        /**
         * Protected content is the default, so a plain build() also needs a license URL or an
         * explicit drmScheme(NONE).
         */
        private var drmScheme: DRMScheme = DRMScheme.WIDEVINE
        private var preferredVideoVariantBuilder: TrackVariantInfo.Builder = TrackVariantInfo.videoBuilder()
        /**
         * Audio and text preferences pile up in call order, and adding the same code twice keeps
         * both entries.
         */
        private var preferredAudioVariants: MutableList<TrackVariantInfo> = mutableListOf()
        private var preferredTextVariants: MutableList<TrackVariantInfo> = mutableListOf()
        private var metadata: String = ""
        /**
         * Left blank, build() falls back to mediaURL as the download id.
         */
        private var downloadID: String = ""


        /**
         * Only the length is checked: two or three characters are accepted, and any other length
         * throws IllegalStateException before anything is added.
         */
        fun addPreferredAudioLanguage(languageCode: String): Builder = apply {
            if (languageCode.length == ISO_639_1_LEN || languageCode.length == ISO_639_2_LEN) {
                preferredAudioVariants.add(
                    TrackVariantInfo.audioBuilder().languageCode(languageCode).build()
                )
            } else throw IllegalStateException("Please pass valid ISO 639-1 (or) ISO 639-2 Language code")

        }

        fun addPreferredTextLanguage(languageCode: String): Builder = apply {
            if (languageCode.length == ISO_639_1_LEN || languageCode.length == ISO_639_2_LEN) {
                preferredTextVariants.add(
                    TrackVariantInfo.textBuilder().languageCode(languageCode).build()
                )
            } else throw IllegalStateException("Please pass valid ISO 639-1 (or) ISO 639-2 Language code")
        }

        /**
         * apply returns the builder, so both checks run against the current fields before run
         * builds the request.
         */
        fun build(): DownloadRequest = apply {
            if (mediaURL.isBlank()) throw IllegalStateException("MediaURL cannot be empty ")
            // Null, empty or whitespace-only license URLs all fail here unless drmScheme is NONE.
            if(drmScheme != DRMScheme.NONE && (drmLicenseURL.isNullOrBlank())){
                throw IllegalStateException("License URL is required for a Protected Content")
            }
        }.run {
            DownloadRequest(
                mediaURL = mediaURL,
                mediaType = mediaType,
                drmLicenseURL = drmLicenseURL ?: "",
                drmScheme = drmScheme,
                downloadStreamPreference = DownloadStreamPreference(
                    preferredVideoVariant = preferredVideoVariantBuilder.build(),
                    preferredAudioVariants = preferredAudioVariants.toTypedArray(),
                    preferredTextVariants = preferredTextVariants.toTypedArray()
                ),
                metadata = metadata,
                id = downloadID.ifBlank { mediaURL },
                expiration = expiration,
                playbackExpiryDuration = playbackExpiryDuration
            )
        }

        fun drmLicenseURL(url: String): Builder = apply { this.drmLicenseURL = url }

        fun drmScheme(scheme: DRMScheme): Builder = apply { this.drmScheme = scheme }

        fun expiration(expiration: Long): Builder = apply { this.expiration = expiration }

        fun id(id: String): Builder = apply { this.downloadID = id }

        fun mediaType(type: MediaType): Builder = apply { this.mediaType = type }

        fun mediaURL(url: String): Builder = apply { this.mediaURL = url }

        fun metadata(metadata: String): Builder = apply { this.metadata = metadata }

        fun playbackExpiryDuration(playbackExpiryDuration: Long): Builder =
            apply { this.playbackExpiryDuration = playbackExpiryDuration }

        /**
         * Each call replaces the video builder, so only the last bitrate given is used.
         */
        fun preferredVideoBitrate(videoBitrate: Int): Builder = apply {
            preferredVideoVariantBuilder = TrackVariantInfo.videoBuilder().bitRate(videoBitrate)
        }
    }
}
