package com.ixletor.vstb7.player.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * A delegate for handling DRM license acquisition requests.
 */
interface DRMDelegate {

    /**
     * Performs a DRM license request.
     *
     * @param assetURL The URL of the asset that is being loaded into the player.
     * @param request The data and information needed for you to submit the DRM license request to the License Server.
     * @param callback A callback to notify success with the response from the License Server, or failure with an Error.
     */
    fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {}

    /**
     * Returns a map of DRM headers to be associated with requests sent for DRM licensing.
     *
     * @see [DRMDelegate.onKeyResponseRequired]
     */
    suspend fun getDRMLicenseHeaders(): Map<String, String> = emptyMap()
}
