package com.ixletor.vstb7.player.model

import java.net.URL

/**
 * Default for PALConfiguration.playerType. As a const, its value is copied into calling code at
 * compile time, so a change reaches other modules only after they are recompiled. In
 * PALConfiguration, descriptionUrl, omidPartnerName, omidPartnerVersion, playerVersion and ppid
 * have no default and must always be passed; as a data class it is compared by all its fields,
 * including sessionId.
 */
const val DEFAULT_PLAYER_TYPE: String = "QP Player"

/**
 * Configuration object for setting PAL ads settings.
 * @param willAdAutoPlay Whether to enable autoplay for the video ad or not.
 * If null, the autoplay setting will be determined by the ad loader.
 * @param willAdPlayMuted Whether to enable muted playback for the video ad or not.
 * If null, the muted playback setting for the video ad will be determined by the ad loader.
 * @param continuousPlayback Whether the player can display ads as a part of a
 * continuous stream playback or not. If null the setting will be determined by the ad loader.
 * @param descriptionUrl The URL specified by the content provider, from which the video originated.
 * @param iconsSupported Whether or not to load additional icons for the SDK to render
 * during a VAST ad, e.g. AdChoices icon.
 * @param nonceLengthLimit The byte length limit the SDK can use to request a nonce for ads.
 * @param omidPartnerName Name of the app using the SDK
 * @param omidPartnerVersion The video source partner version.
 * @param playerType The video source player's name.
 * @param playerVersion The video source player's version
 * @param ppid The publisher provided identifier.
 * @param videoHeight The height of the player or video that will play the
 * ad in pixels.
 * @param videoWidth The width of the player or video that will play the
 * ad in pixels.
 * @param omidVersion The Open Measurement SDK version.
 * @param sessionId The SDK generated session ID. If unspecified, a random session ID will be
 * generated.
 * @param supportedApiFrameworks The supported API frameworks as a set of integers.
 */
data class PALConfiguration(
    val willAdAutoPlay: Boolean? = null,
    val willAdPlayMuted: Boolean? = null,
    val continuousPlayback: Boolean? = null,
    val descriptionUrl: URL,
    val iconsSupported: Boolean = false,
    val nonceLengthLimit: Int? = null,
    val omidPartnerName: String,
    val omidPartnerVersion: String,
    val playerType: String = DEFAULT_PLAYER_TYPE,
    val playerVersion: String,
    val ppid: String,
    val videoHeight: Int? = null,
    val videoWidth: Int? = null,
    val omidVersion: String? = null,
    val sessionId: String? = null,
    val supportedApiFrameworks: Set<Int>? = null,
)
