package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse

/**
 * A service for retrieving content playback information via 'Provide Content Heartbeat' endpoint.
 */
interface HeartbeatService {

    /**
     * Invoke the 'Provide Content Heartbeat' endpoint to retrieve the playback heartbeat information.
     *
     * @param heartbeatToken the heartbeat token provided by 'Obtain Authorisation to Start Content' endpoint.
     * @param offsetMs an optional playback offset, expressed in milliseconds.
     */
    suspend fun heartbeat(heartbeatToken: String, offsetMs: Long? = null): Result<HeartbeatResponse?, Error>

}
