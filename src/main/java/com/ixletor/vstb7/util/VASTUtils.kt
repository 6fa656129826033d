/*
 * Holds the tag and attribute names of VAST XML, two numeric error codes, a shared logger and a
 * function that fetches a VAST document over HTTP. downloadVASTDocument starts the request on a
 * fresh coroutine scope and returns at once, before the download ends. The outcome reaches the
 * caller only through the callback, which runs on an IO dispatcher thread: the response text on
 * success, an Error on failure.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Element and attribute names exactly as written in VAST XML; these are plain strings with no
 * namespace.
 */
const val VAST_ELEMENT_TAG = "VAST"
const val VAST_VERSION_ATTRIBUTE = "version"
const val AD_ELEMENT_TAG = "Ad"
const val INLINE_ELEMENT_TAG = "InLine"
const val AD_TITLE_ELEMENT_TAG = "AdTitle"
const val CREATIVES_ELEMENT_TAG = "Creatives"
const val CREATIVE_ELEMENT_TAG = "Creative"
const val IMPRESSION_ELEMENT_TAG = "Impression"
const val WRAPPER_ELEMENT_TAG = "Wrapper"
const val VAST_AD_TAG_URI_ELEMENT_TAG = "VASTAdTagURI"
const val MEDIA_FILES_ELEMENT_TAG = "MediaFiles"
const val MEDIA_FILE_ELEMENT_TAG = "MediaFile"
const val MEDIA_FILE_ELEMENT_DELIVERY_ATTRIBUTE = "delivery"
const val MEDIA_FILE_ELEMENT_HEIGHT_ATTRIBUTE = "height"
const val MEDIA_FILE_ELEMENT_WIDTH_ATTRIBUTE = "width"
const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE = "type"
const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_VIDEO = "video"
const val MEDIA_FILE_ELEMENT_MIME_TYPE_ATTRIBUTE_WITH_AUDIO = "audio"
const val HTML_RESOURCE_ELEMENT_TAG = "HTMLResource"
const val IFRAME_RESOURCE_ELEMENT_TAG = "IFrameResource"
const val IFRAME_RESOURCE_URL_PARAM_REPLACE_ORIGINAL_TOKEN = "fmt=iframe"
const val IFRAME_RESOURCE_URL_PARAM_REPLACE_TARGET_TOKEN = "fmt=htmlpage"
const val COMPANION_ELEMENT_TAG = "Companion"
const val COMPANION_ELEMENT_WIDTH_ATTRIBUTE = "width"
const val COMPANION_ELEMENT_HEIGHT_ATTRIBUTE = "height"
const val STATIC_RESOURCE_ELEMENT_TAG = "StaticResource"
const val ALT_TEXT_ELEMENT_TAG = "AltText"
const val COMPANION_ELEMENT_API_FRAMEWORK_ATTRIBUTE = "apiFramework"
const val COMPANION_CLICK_THROUGH_ELEMENT_TAG = "CompanionClickThrough"
const val COMPANION_CLICK_TRACKING_ELEMENT_TAG = "CompanionClickTracking"
const val COMPANION_ADS_ELEMENT_TAG = "CompanionAds"
const val ERROR_ELEMENT_TAG = "Error"
const val LINEAR_ELEMENT_TAG = "Linear"
const val DURATION_ELEMENT_TAG = "Duration"
const val VIDEO_CLICKS_ELEMENT_TAG = "VideoClicks"
const val VIDEO_CLICK_THROUGH_ELEMENT_TAG = "ClickThrough"
const val VIDEO_CLICK_TRACKING_ELEMENT_TAG = "ClickTracking"
const val EMPTY_TEXT = ""

const val VAST_DOCUMENT_RETRIEVAL_FAILURE = 3841
const val VAST_DOCUMENT_PARSING_FAILURE = 3842

/**
 * Built once, when this file's top-level properties are first initialized, and shared by every
 * function here; each line it logs is tagged and prefixed with call-site information.
 */
val defaultVASTLogger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith { val builder = this
    builder.tag("QP_VAST_UTILS")
    builder.prefixCallSiteInfo(true)
    builder.maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}

/**
 * Downloads the VAST document specified by the [vastURL].
 *
 * @param vastURL The VAST document URL.
 * @param callback The callback that will be called with the download result. It will contain
 * The document text or an error.
 */
fun downloadVASTDocument(
    vastURL: String,
    callback: Callback<String, Error>
) {
    val httpClient = FoundationFactory.defaultPlatformHttpClient()
    // Each call builds its own scope with a SupervisorJob, so the request is not cancelled along
    // with any caller's scope.
    CoroutineScope(context = Dispatchers.IO + SupervisorJob()).launch {
        // Unit is the request body type and String the response type, so the body is returned as
        // text.
        val call = httpClient.callWith(
            Unit::class,
            String::class
        ) {
            // Only the URL is set; every other request setting comes from the default client.
            url(vastURL)
        }
        // Suspends this coroutine until the call completes.
        when (val result = call.awaitResult()) {
            is Result.Success -> {
                // Success passes the text with a null error; the failure branch passes null text
                // with an error.
                callback.complete(result.value, null)
            }
            is Result.Failure -> {
                // Only the failure message is logged, at trace level.
                defaultVASTLogger.trace { "VAST document fetch failure result: ${result.value.message}" }
                // Error code reported for a failed VAST document download
                callback.complete(null, Error.create(265985, result.value.message))
            }
        }
    }
}
