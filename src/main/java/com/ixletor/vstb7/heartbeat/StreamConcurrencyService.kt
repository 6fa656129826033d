package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error

/**
 * A service for updating stream count for your 'Delivery Platform' when playing video content.
 */
interface StreamConcurrencyService {

    /**
     * Invoke the 'Put Stream Status' endpoint to notify the 'Delivery Platform' the user is currently playing content.
     *
     * @param deviceId the ID of the device.
     * @param contentId the identifier of the content being streamed.
     * @param catalogType an optional catalog type of the content.
     * @param primaryContentId an optional identifier for the primary content.
     * @param heartbeatToken an optional heartbeat token provided by 'Obtain Authorisation to Start Content' endpoint.
     *
     * @see HeartbeatManager
     */
    suspend fun putStream(deviceId: String, contentId: String? = null, catalogType: String? = null, primaryContentId: String? = null, heartbeatToken: String? = null): Result<Unit, Error>

    /**
     * Invoke the 'Delete Stream Status' endpoint to notify the 'Delivery Platform' the user has stopped playing content.
     *
     * @param deviceId the ID of the device.
     *
     * @see HeartbeatManager
     */
    suspend fun deleteStream(deviceId: String): Result<Unit, Error>
}
