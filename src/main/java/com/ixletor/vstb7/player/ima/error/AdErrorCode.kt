/*
 * Holds the ad playback failure code and two message texts, one for failed ad playback and one for
 * failed stream initialization. The same texts appear inline in
 * AdsLoaderManager.createStreamManagerInitError.
 */
package com.ixletor.vstb7.player.ima.error

/**
 * VSTB7 AdError Code.
 *
 */
internal object AdErrorCode {
    /**
     * Player: Ad play failure
     */
    internal const val AD_PLAYBACK_FAILURE: Int = 4097
    internal const val AD_PLAYBACK_FAILURE_ERROR_MSG: String =
        "Ad Playback failed. Please check top level error's internal error code for underlying failure reason."
    /**
     * The three possible causes are separated by newlines within one message.
     */
    internal const val AD_STREAM_MANAGER_FAILURE_ERROR_MSG: String =
        "Stream initialization failed because one of the following might have happened: \n 1. Content Source Id was incorrectly configured for VOD stream ad request. \n" +
                "2. Asset Key was incorrectly configured for LIVE stream ad request. \n" +
                "3. The stream is inactive."

}
