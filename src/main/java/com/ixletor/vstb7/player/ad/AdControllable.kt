package com.ixletor.vstb7.player.ad

/**
 * Handle ads insertion control.
 *
 */
interface AdControllable {
    /**
     * Replace ad tag parameters
     *
     * @param adTagParameters a map of parameters to replace.
     */
    fun replaceAdTagParameters(adTagParameters: Map<String, String>) {}

    /**
     * Ad Stream ID of the Ad being played.
     *
     */
    @Deprecated("Use adSessionId instead")
    var streamId: String?
}
