/*
 * Fetches a WebVTT thumbnail document over HTTP on an IO coroutine and turns its cues into time
 * ranges, each paired with a thumbnail URL. The callback variant sends the request and hands back
 * either the parsed list or an error. The suspend variant wraps the callback variant so a
 * coroutine can await the result as a pair. Parsing checks the header, collects minutes-format
 * cues and then hours-format cues, and rebuilds all ranges back to back starting at zero.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.text.RegexOption

object WebVTTThumbnailMetadataParser {

   /**
    * Downloads a WebVTT thumbnail metadata document and parses it.
    * */
    fun downloadAndParseWebVTTContent(webvttURL: String, callback: Callback<List<WebVTTThumbnailMetadata>, Error>) {

        val webVTTHttpClient = FoundationFactory.defaultPlatformHttpClient()

        // A new scope is built for each call and not kept, so the request is not tied to the
        // caller's lifetime.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            val response = webVTTHttpClient
                .callWith(Unit::class, String::class){
                    url(webvttURL)
                }.awaitResult()

            when(response) {
                is Result.Success -> {
                    val result = response.value

                    // Content without a WEBVTT first line yields null, so the callback then
                    // receives null output with no error.
                    val parseResult = parse(result)

                    callback.complete(parseResult, null)
                }

                is Result.Failure -> {
                    val error = response.value

                    defaultWebVTTLogger.trace { "WebVTT document fetch failure result: ${error.message}" }
                    // A failed fetch gives null output and an Error carrying the HTTP error's
                    // message.
                    callback.complete(null, Error.create(265729, error.message))
                }
            }
        }

    }

    /**
     * Parses the WebVTT Thumbnail Metadata Content to extract the metadata.
     */
    fun parse(webVTTThumbnailContent: String): List<WebVTTThumbnailMetadata>? {
        // Bail out early if the content does not start with the WEBVTT header
        if (!isWebVTTHeaderLine(webVTTThumbnailContent)) {
            return null
        }

        val webVTTTimeline: MutableList<WebVTTThumbnailMetadata> = mutableListOf()

        // For example, "00:05.000 --> 00:10.000" followed by an http(s) line gives 5000..10000.
        WEBVTT_TIME_FORMAT.toRegex(RegexOption.MULTILINE).findAll(webVTTThumbnailContent).forEach {
            match ->
                webVTTTimeline.add(
                WebVTTThumbnailMetadata(
                    parseTimeStringFormatToMilliseconds(match.groupValues[1])..
                            parseTimeStringFormatToMilliseconds(match.groupValues[2]),
                    match.groupValues[3]
                ))
            }

        // "01:00:00.021" parses to 3600000 + 21 = 3600021 ms; these cues come after all
        // minutes-format cues.
        WEBVTT_EXTENDED_TIME_FORMAT.toRegex(RegexOption.MULTILINE).findAll(webVTTThumbnailContent).forEach {
            match ->
                webVTTTimeline.add(
                WebVTTThumbnailMetadata(
                    parseExtendedTimeStringFormatToMilliseconds(match.groupValues[1])..
                            parseExtendedTimeStringFormatToMilliseconds(match.groupValues[2]),
                    match.groupValues[3]
                ))
            }

        // Entries 5000..10000 and 10000..15000 become 0..5000 and 5000..10000, so adjacent ranges
        // share an endpoint.
        return maybeCompactTimelineWithAds(webVTTTimeline)
    }

    suspend fun downloadAndParseWebVTTContent(webvttURL: String): Pair<List<WebVTTThumbnailMetadata>?, Error?> =
        suspendCancellableCoroutine { cancellableContinuation ->
            downloadAndParseWebVTTContent(webvttURL, object : Callback<List<WebVTTThumbnailMetadata>, Error> {
                override fun complete(output: List<WebVTTThumbnailMetadata>?, error: Error?) {
                    // Each path in the callback variant calls complete once, so the continuation
                    // is resumed once.
                    cancellableContinuation.resume(Pair(output, error))
                }
            })
        }
}
