/*
 * Helpers for analytics data: an ad break flattened to a map via a JSON round trip, a numeric
 * error code pulled from text, and random identifiers.
 */
package com.ixletor.vstb7.analytics.util

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.squareup.moshi.Types

import java.util.UUID

/**
 * Converts the given [AdBreakInfo] object to a map.
 *
 * Returns an empty map if the provided object is null.
 */
@UnstableApi
fun adBreakInfoToMap(adBreakInfo: AdBreakInfo?): Map<String, Any>? {
    // Null input gives an empty map, not null.
    if (adBreakInfo == null) return emptyMap()
    val jsonString = ConvivaSessionManager.moshi.adapter(AdBreakInfo::class.java).toJson(adBreakInfo)
    val type = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    // Moshi parses JSON numbers in untyped maps as Double, so an integer field 3 returns as 3.0.
    return ConvivaSessionManager.moshi.adapter<Map<String, Any>>(type).fromJson(jsonString)
}

fun extractInternalErrorCode(errorString: String?): String {
    try {
        if (errorString != null) {
            // Takes the first "code": directly followed by digits; "code": 42, with a space, gives
            // an empty result.
            val codeRegex = """"code":(\d+)""".toRegex()
            return codeRegex.find(errorString)?.groupValues?.get(1)?.trim() ?: ""
        }
    } catch (e: Exception) {
        analyticsLogger.trace { "Exception while extractInternalErrorCode: $e" }
    }
    return ""
}

fun generateUUID(): String {
    return UUID.randomUUID().toString()
}
