package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

// General global logger for heartbeat classes.
// These logs will be visible only if they are logged with a verbose level <= Logger.DEFAULT_LOGGER_LEVEL
internal val defaultLogger: Logger =
    FoundationFactory.defaultPlatformFactory()
        .loggerWith {
            // Every class that logs through defaultLogger shares this tag. HeartbeatManagerContext
            // also falls back to this logger when no logger is passed.
            tag("HEARTBEAT")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }

// General global HTTP client for heartbeat classes, provided by the foundation factory.
internal val defaultHeartbeatHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
