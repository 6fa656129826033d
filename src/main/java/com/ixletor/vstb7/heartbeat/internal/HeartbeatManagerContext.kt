package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer

/**
 * A data class which encapsulates all the attributes needed to initialize the heartbeat manager.
 *
 * @property heartbeatConfiguration A model which contains the metadata needed to build and configure the heartbeat.
 * @property platformAuthorizer The authorizer used to authorize the heartbeat requests.
 * @property deviceId A unique Id for the device.
 * @property contentId The content Id of the asset for which the heartbeat is running.
 * @property primaryContentId The primary content id attached with the asset.
 * @property catalogType The catalog type of the asset.
 * @property headers A map of HTTP headers.
 * @property logger a logger instance.
 */

public data class HeartbeatManagerContext(
    public val heartbeatConfiguration: HeartbeatConfiguration,
    public val platformAuthorizer: PlatformAuthorizer,
    public val deviceId: String,
    public val contentId: String,
    public val primaryContentId: String? = null,
    public val catalogType: String? = null,
    public val headers: Map<String, String>? = null,
    public val logger: Logger = defaultLogger
)
