package com.ixletor.vstb7.player

/**
 * Represents information about an audio language, including its language code, associated roles, and MIME type.
 */
data class AudioLanguageInfo(
    val languageCode: String,
    val roles: List<AudioTrackRole>? = null,
    val mimeType: String? = null,
)
