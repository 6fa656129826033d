package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.heartbeat.internal.HeartbeatManagerContext
import com.ixletor.vstb7.heartbeat.internal.HeartbeatManagerImpl
import com.ixletor.vstb7.heartbeat.internal.HeartbeatServiceImpl
import com.ixletor.vstb7.heartbeat.internal.StreamConcurrencyServiceImpl
import com.ixletor.vstb7.heartbeat.internal.defaultHeartbeatHttpClient
import com.ixletor.vstb7.heartbeat.internal.defaultLogger
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer

/**
 * Default HeartbeatFactory for the SDK
 */
class HeartbeatFactory {

    companion object {

        /**
         * Create a HeartbeatManager instance
         *
         * @param contentId the unique identifier of the content.
         * @param deviceId the unique identifier of the device associated with this player instance.
         * @param heartbeatToken the heartbeat token obtained from 'Obtain Authorisation to Start Content'
         * @param heartbeatConfiguration the heartbeat configuration
         * @param platformAuthorizer a plugin for authorizing requests to the delivery platform and heartbeat endpoint
         * @param player the player instance to use
         * @param liveStartTime an optional timestamp indicating where the live stream starts.
         * @param liveEndTime an optional timestamp indicating where the live stream ends.
         * @param programStartTime an optional timestamp indicating where the program starts.
         * @param programEndTime an optional timestamp indicating where the program ends.
         * @param liveEventType an optional type of the live event.
         * @param overflowMode an optional overflow mode indicating how the end timestamp should overflow if the passed in heartbeat token expires.
         * @param headers an optional list of headers to include when making HeartbeatService requests.
         * @param logger a Logger, the default logger if not given.
         * @param catalogType the catalog type of the current player's content.
         * @param primaryContentId the primary content being viewed.
         * @param live360StartTime an optional timestamp indicating start point to calculate live 360 offset.
         * @param live360EndTime an optional timestamp indicating end point to calculate live 360 offset.
         * @return a HeartbeatManager instance
         */
        @JvmStatic
        fun createHeartbeatManager(
            contentId: String,
            deviceId: String,
            heartbeatToken: String,
            heartbeatConfiguration: HeartbeatConfiguration,
            platformAuthorizer: PlatformAuthorizer,
            player: ComposablePlayer,
            liveStartTime: String? = null,
            liveEndTime: String? = null,
            programStartTime: String? = null,
            programEndTime: String? = null,
            liveEventType: String? = null,
            overflowMode: OverflowMode? = null,
            headers: Map<String, String>? = null,
            logger: Logger = defaultLogger,
            catalogType: String? = null,
            primaryContentId: String? = null,
            live360StartTime: String? = null,
            live360EndTime: String? = null,
        ): HeartbeatManager {
            // Each optional time goes through a plain let, not ?.let, so every slot always gets a
            // non-null Pair. When a time is omitted, the Pair's first element is null. The second
            // element always starts as null here. For example, leaving liveStartTime out gives
            // Pair(null, null) rather than no Pair at all. Code reading these values must check
            // the first element for null, not the Pair itself. Settings shared with the services
            // (configuration, authorizer, ids, catalog type, headers, logger) are grouped into one
            // context. The token, player and time windows are passed to the manager on their own.
            return HeartbeatManagerImpl(
                context = HeartbeatManagerContext(
                    heartbeatConfiguration = heartbeatConfiguration,
                    platformAuthorizer = platformAuthorizer,
                    deviceId = deviceId,
                    contentId = contentId,
                    primaryContentId = primaryContentId,
                    catalogType = catalogType,
                    headers = headers,
                    logger = logger
                ),
                heartbeatToken = heartbeatToken,
                player = player,
                liveStreamData = LiveStreamData(
                    liveStartTime.let { Pair(it, null) },
                    liveEndTime.let { Pair(it, null) },
                    liveEventType,
                    overflowMode
                ),
                internalProgramInfo = InternalProgramInfo(
                    programStartTime = programStartTime.let { Pair(it, null) },
                    programEndTime = programEndTime.let { Pair(it, null) }
                ),
                live360DegreeStreamData = Live360DegreeStreamData(
                    streamStartTime = live360StartTime.let { Pair(it, null) },
                    streamEndTime = live360EndTime.let { Pair(it, null) }
                )
            )
        }

        /**
         * Creates an instance of the HeartbeatService interface that allows calls to the 'Provide Content Heartbeat' endpoint.
         *
         * @param contentId The unique identifier of the content.
         * @param deviceId The unique identifier of the device associated with this player instance.
         * @param heartbeatEndPointUrl The URL of the 'Heartbeat Endpoint' to be invoked by this service.
         * @param platformAuthorizer A plugin for authorising requests to the delivery platform and heartbeat endpoint.
         * @param headers An optional list of headers to include when making HeartbeatService requests.
         * @param logger A Logger, the default logger if not given.
         * @param catalogType The catalog type of the current player's content.
         * @param primaryContentId The primary content being viewed.
         *
         * @return A HeartbeatService instance that can be used to call the 'Provide Content Heartbeat' endpoint.
         */
        @JvmStatic
        fun createHeartbeatService(
            contentId: String,
            deviceId: String,
            heartbeatEndPointUrl: String,
            platformAuthorizer: PlatformAuthorizer,
            headers: Map<String, String>? = null,
            logger: Logger = defaultLogger,
            catalogType: String? = null,
            primaryContentId: String? = null
        ): HeartbeatService {
            // The service keeps no heartbeat token. The caller supplies one on each heartbeat
            // call, so a token refresh needs no new service. Null headers and a null catalogType
            // or primaryContentId are passed through as given, with no default filled in here.
            return HeartbeatServiceImpl(
                contentId = contentId,
                deviceId = deviceId,
                heartbeatEndPointURL = heartbeatEndPointUrl,
                platformAuthorizer = platformAuthorizer,
                headers = headers,
                logger = logger,
                catalogType = catalogType,
                primaryContentId = primaryContentId
            )
        }

        /**
         * Create a StreamConcurrencyService instance for making calls to update stream count for your 'Delivery Platform'.
         *
         * @param streamConcurrencyEndPointURL the URL of a Delivery Platform endpoint that can be invoked by this service.
         * @param platformAuthorizer a plugin for authorizing requests to the delivery platform.
         * @param httpClient an HttpClient instance; it is not used by the created service.
         * @param logger a Logger, the default logger if not given.
         *
         * @return a StreamConcurrencyService instance.
         */
        @Deprecated(message = "Use overloaded function call. Note: This API will be removed in the future release")
        @JvmStatic
        fun createStreamConcurrencyService(streamConcurrencyEndPointURL: String, platformAuthorizer: PlatformAuthorizer, httpClient: HttpClient = defaultHeartbeatHttpClient, logger: Logger = defaultLogger): StreamConcurrencyService =
            StreamConcurrencyServiceImpl(
                streamConcurrencyEndPointURL,
                platformAuthorizer,
                logger
            )

        /**
         * Create a StreamConcurrencyService instance for making calls to update stream count for your 'Delivery Platform'.
         *
         * @param streamConcurrencyEndPointURL the URL of a Delivery Platform endpoint that can be invoked by this service.
         * @param platformAuthorizer a plugin for authorizing requests to the delivery platform.
         * @param logger a Logger, the default logger if not given.
         *
         * @return a StreamConcurrencyService instance.
         */
        @JvmStatic
        fun createStreamConcurrencyService(streamConcurrencyEndPointURL: String, platformAuthorizer: PlatformAuthorizer, logger: Logger = defaultLogger): StreamConcurrencyService =
            StreamConcurrencyServiceImpl(
                streamConcurrencyEndPointURL,
                platformAuthorizer,
                logger
            )
    }
}
