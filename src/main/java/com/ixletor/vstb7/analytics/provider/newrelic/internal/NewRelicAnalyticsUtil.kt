/*
 * Turns raw analytics attribute maps into New Relic attribute names and provides small value
 * conversions. addAttributesTo maps known snake_case keys to fixed names, camel-cases any other
 * key through snakeToCamelCase (which calls handleSuffix first), skips blacklisted names and
 * copies the values into target. The other helpers map device capability and error event names to
 * strings and divide integers by 1024.
 */
package com.ixletor.vstb7.analytics.provider.newrelic.internal

import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.model.ErrorSeverity
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.performance.DeviceCapability

import java.util.Locale

const val EVENT_NAME_ERROR = "ERROR"

const val ATTR_EVENT_NAME = "eventName"
const val ATTR_EVENT_UUID = "eventUUID"
private const val ATTR_CONTENT_GENRE = "contentGenre"
private const val ATTR_DEVICE_ID = "deviceID"
private const val ATTR_TIME_TO_APP_START = "timeToAppStart"
private const val ATTR_PLAYBACK_MODE = "playbackMode"
private const val ATTR_SOURCE = "source"
private const val ATTR_ERROR_CODE = "errorCode"

private const val ONE_KILO_BYTE = 1024

/**
 * Checked after renaming, so "episode_name" becomes "episodeName" and is skipped.
 */
private val blacklistedKeys = setOf(
    "episodeName",
    "customDeviceName",
    "customDeviceMfg",
    "platformType",
    "licenseWindowStartDate"
)


fun Map<String, Any?>.addAttributesTo(target: MutableMap<String, Any?>) {
    for (key in this) {
        // The fixed mappings are checked first, so "stream_type" becomes "playbackMode", not
        // "streamType".
        val analyticsKey = when (key.key) {
            "stream_type" -> ATTR_PLAYBACK_MODE
            "qp_global_id" -> ATTR_DEVICE_ID
            "app_startup_time" -> ATTR_TIME_TO_APP_START
            "genre" -> ATTR_CONTENT_GENRE
            "playback_source" -> ATTR_SOURCE
            "error" -> ATTR_ERROR_CODE
            else -> key.key.snakeToCamelCase()
        }
        if (analyticsKey in blacklistedKeys) {
            analyticsLogger.trace {
                "key $analyticsKey is blacklisted"
            }
            continue
        }

        analyticsLogger.trace {
            "key $analyticsKey value ${key.value} type ${key.value?.javaClass?.simpleName}"
        }
        // Overwrites any value already in target under the same name.
        target[analyticsKey] = key.value
    }
}

fun DeviceCapability.convertToString(): String {
    return when (this) {
        DeviceCapability.HIGH_END -> "high"
        DeviceCapability.MID_RANGE -> "mid"
        DeviceCapability.LOW_END -> "low"
    }
}

/**
 * Only the three error events give critical. Any other string, including an unknown one, gives
 * warning.
 */
fun String.getErrorSeverity(): String {
    if (this == PlaybackEvent.PLAYBACK_ERROR.event || this == DownloadEvent.DOWNLOAD_ERROR.event ||
        this == ApplicationEvent.APP_ERROR.event
    ) return ErrorSeverity.CRITICAL.severity
    else
        return ErrorSeverity.WARNING.severity
}



/**
 * Uppercases the whole last segment for these suffixes, matched without regard to case, so
 * "asset_content_id" becomes "asset_contentID".
 */
private fun String.handleSuffix(): String {
    return when {
        endsWith("_id", ignoreCase = true) ||
                endsWith("_url", ignoreCase = true) ||
                endsWith("_uuid", ignoreCase = true) ->
            substringBeforeLast('_') + substringAfterLast('_').uppercase(Locale.ROOT)
        else -> this
    }
}

fun String.snakeToCamelCase(): String {
    // Replaces each underscore followed by a lowercase letter, so "asset_contentID" becomes
    // "assetContentID". Underscores before digits or capitals stay as they are.
    return handleSuffix().replace("_[a-z]".toRegex()) {
        it.value.last().toString().uppercase(Locale.ROOT)
    }
}

/**
 * Integer division truncates, so 2047 gives 1.
 */
fun Int.toKiloBitsPerSecond(): Int {
    return this / ONE_KILO_BYTE
}
