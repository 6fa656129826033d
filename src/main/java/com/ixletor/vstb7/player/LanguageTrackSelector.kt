package com.ixletor.vstb7.player

/**
 * Interface for language track selection in the player.
 */
interface LanguageTrackSelector {
    /**
     * List of available audio languages in player.
     */
    val availableAudioLanguages: List<AudioLanguageInfo>
        get() = listOf()

    /**
     * List of available subtitle languages in player.
     */
    val availableSubtitleLanguages: List<String>
        get() = listOf()

    /**
     * Active selected audio language in player.
     */
    val activeAudioLanguage: AudioLanguageInfo?

    /**
     * To set the preferred audio language.
     * @param audioLanguageInfo The audio language info to be selected
     */
    fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {}

    /**
     * To set the preferred subtitle language.
     * @param languageCode The languageCode for which subtitle is preferred.
     */
    fun setPreferredSubtitleLanguage(languageCode: String) {}
}
