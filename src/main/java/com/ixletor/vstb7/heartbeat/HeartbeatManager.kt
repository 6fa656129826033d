package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.player.ComposablePlayer

/**
 * A class for continuously sending heartbeat information and tracking session lifecycle.
 */
interface HeartbeatManager {

    /**
     * Periodically invoke the 'Provide Content Heartbeat' endpoint.
     *
     * If set to null, no requests will be made to the 'Provide Content Heartbeat' endpoint.
     */
    var heartbeatService: HeartbeatService?

    /**
     * Update the heartbeat token used by the HeartbeatService when invoking the 'Provide Content Heartbeat' endpoint.
     *
     * @param heartbeatToken The new heartbeat token to update the client with
     */
    fun updateHeartbeatToken(heartbeatToken: String)

    /**
     * Get the heartbeat token used by the HeartbeatService when invoking the 'Provide Content Heartbeat' endpoint
     */
    val heartbeatToken: String

    /**
     * Service used for the stream concurrency endpoints.
     *
     * If set to null, no stream concurrency requests will be made.
     *
     * @see StreamConcurrencyService
     */
    var streamConcurrencyService: StreamConcurrencyService?

    /**
     * Returns the player instance associated with this HeartbeatManager instance
     */
    val player: ComposablePlayer

    /**
     * A boolean flag indicating whether multi-stream mode is enabled.
     */
    var multiStreamMode: Boolean

}
