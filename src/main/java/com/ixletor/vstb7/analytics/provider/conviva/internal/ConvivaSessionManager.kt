/*
 * Keeps process-wide Conviva state in one singleton: it starts the Conviva SDK from a
 * configuration, merges app, device and user fields into a shared map, and stores live and VOD
 * playback thresholds fetched from the throttler service. initialize must run before convivaConfig
 * is read, and fetchThrottlerDetails before analyticsThrottlerConfiguration is read, since both
 * are lateinit. The thresholds are written later from the throttler callback.
 */
package com.ixletor.vstb7.analytics.provider.conviva.internal

import androidx.media3.common.util.UnstableApi
import com.conviva.sdk.ConvivaAnalytics
import com.conviva.sdk.ConvivaSdkConstants
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceRequest
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceResponse
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.getPlaybackSessionThresholdData
import com.ixletor.vstb7.analytics.provider.conviva.model.ConvivaLogLevel
import com.ixletor.vstb7.error.Error
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.ConcurrentHashMap

@UnstableApi
object ConvivaSessionManager {

    /**
     * Later merges overwrite earlier values for the same key, and ConcurrentHashMap rejects null
     * values, so a null inside any merged map throws.
     */
    internal val commonReportingData = ConcurrentHashMap<String, Any>()
    /**
     * KotlinJsonAdapterFactory lets this Moshi instance build adapters for Kotlin classes by
     * reflection, respecting constructor defaults and nullability.
     */
    internal val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    /**
     * Milliseconds; set to 0 when the throttler turns tracking off, and to null when no thresholds
     * are sent, the value is UInt.MAX_VALUE or the fetch fails.
     */
    internal var livePlaybackMonitorThreshold: Long? = null
    internal var vodPlaybackMonitorThreshold: Long? = null
    internal var userId: String? = null

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException.
     */
    internal lateinit var convivaConfig: ConvivaConfiguration
    /**
     * Set by fetchThrottlerDetails and read again by PeriodicThrottleFetcher, which throws if no
     * fetch has run yet.
     */
    lateinit var analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration

    fun initialize(config: AnalyticsReporter.Configuration): Error? {
        // Another configuration type throws ClassCastException here rather than producing an
        // Error.
        convivaConfig = config as ConvivaConfiguration

        // The gateway URL and mapped log level are passed only when gatewayURL is set; otherwise
        // the SDK starts with its own defaults and the configured log level is not applied.
        convivaConfig.gatewayURL?.let {
            val settings: HashMap<String, Any> = HashMap()
            settings[ConvivaSdkConstants.GATEWAY_URL] = it
            settings[ConvivaSdkConstants.LOG_LEVEL] = setLogLevel(convivaConfig.setLogLevel)
            ConvivaAnalytics.init(convivaConfig.appContext, convivaConfig.customerKey, settings)
        } ?: ConvivaAnalytics.init(
            convivaConfig.appContext,
            convivaConfig.customerKey
        )
        // Every successful path returns null.
        return null
    }

    /**
     * App data goes in first, then device, then user data, so a key found in several sources ends
     * with the user value. When device or user data is missing, platform_type becomes APP or
     * user_type becomes ANONYMOUS. Keys from earlier calls stay in the map.
     */
    fun updateCommonReportingData(commonData: CommonReportingData) {
        commonReportingData.putAll(commonData.app.data)
        commonData.device?.data?.run {
            commonReportingData.putAll(this)
        } ?: kotlin.run {
            commonReportingData["platform_type"] = PlatformType.APP
        }
        commonData.user?.data?.run {
            commonReportingData.putAll(this)
        } ?: kotlin.run {
            commonReportingData["user_type"] = UserType.ANONYMOUS
        }
    }

    /**
     * Maps each level one to one; a null level becomes NONE.
     */
    private fun setLogLevel(logLevel: ConvivaLogLevel?): ConvivaSdkConstants.LogLevel {
        return when (logLevel) {
            ConvivaLogLevel.DEBUG -> ConvivaSdkConstants.LogLevel.DEBUG
            ConvivaLogLevel.INFO -> ConvivaSdkConstants.LogLevel.INFO
            ConvivaLogLevel.WARNING -> ConvivaSdkConstants.LogLevel.WARNING
            ConvivaLogLevel.ERROR -> ConvivaSdkConstants.LogLevel.ERROR
            ConvivaLogLevel.NONE -> ConvivaSdkConstants.LogLevel.NONE
            null -> ConvivaSdkConstants.LogLevel.NONE
        }
    }

    /**
     * toUInt keeps only the low 32 bits. A value such as 4294967295 returns null, while any other
     * value, including 0, comes back unchanged; null input stays null.
     */
    private fun updatePlaybackSessionMonitoringThresholds(updatedThreshold: Long?): Long? {
        return updatedThreshold?.run {
            when (this.toUInt()) {
                UInt.MAX_VALUE -> null // disable playback session monitoring
                else -> updatedThreshold // Set value specified by throttler
            }
        }
    }

    /**
     * @param analyticsThrottlerConfiguration Information necessary to configure the ability to fetch from the throttler service
     */
    internal fun fetchThrottlerDetails(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration) {
        // Stored so later periodic fetches reuse the same configuration.
        this.analyticsThrottlerConfiguration = analyticsThrottlerConfiguration

        //Retrieve playback session thresholds
        getPlaybackSessionThresholdData(
            url = analyticsThrottlerConfiguration.analyticsThrottlerServiceUrl,
            platformAuthorizer = analyticsThrottlerConfiguration.platformAuthorizer,
            request = AnalyticsThrottlerServiceRequest.Builder()
                .platformClient(analyticsThrottlerConfiguration.platformClient)
                .setCustomParams(analyticsThrottlerConfiguration.customParameters)
                .build(),
            callback = { response: AnalyticsThrottlerServiceResponse?, error: Error? ->
                response?.qualityOfExperienceTrackingData?.enableQualityOfExperienceTracking?.let {
                    // A null response or a missing flag leaves both thresholds as they were.
                    if (!it) {
                        livePlaybackMonitorThreshold = 0
                        vodPlaybackMonitorThreshold = 0
                    } else {
                        // Thresholds absent from a response that enables tracking set both values
                        // to null through the branch below.
                        response.qualityOfExperienceTrackingData.playbackSessionMonitoringThresholds?.let {
                            // Seconds become milliseconds: a vodThresholdSec of 30 gives 30000.
                            vodPlaybackMonitorThreshold = updatePlaybackSessionMonitoringThresholds(it.vodThresholdSec?.toLong()?.times(1000))
                            livePlaybackMonitorThreshold = updatePlaybackSessionMonitoringThresholds(it.liveThresholdSec?.toLong()?.times(1000))
                        } ?: kotlin.run {
                            livePlaybackMonitorThreshold = null
                            vodPlaybackMonitorThreshold = null
                        }
                    }
                }

                error?.let {
                    // This runs after the response handling, so an error resets both thresholds
                    // even if a response came with it.
                    defaultAnalyticsReporterLogger.trace { "fetching conviva playback session thresholds failed with error $it" }
                    livePlaybackMonitorThreshold = null
                    vodPlaybackMonitorThreshold = null
                }
            }
        )
    }
}
