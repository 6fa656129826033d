/*
 * Translates media3 playback failures into the app's Error values, each with a numeric code, a
 * message and the original exception. ExoPlaybackException.toError dispatches on the failure type
 * to the source, renderer or unexpected converters, which narrow further by exception class or
 * cause. PlaybackException.toError instead maps the library's integer errorCode directly.
 * Caller-supplied context strings are appended to messages, and for DRM content, unmatched codes
 * gain a suffix of codec and device details taken from the exception text. isRecoverable later
 * classifies a produced Error by its component code.
 */
@file:SuppressLint("WrongConstant")

package com.ixletor.vstb7.player.internal.exo.error

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.BehindLiveWindowException

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.player.internal.exo.util.isNetworkConnected
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.util.hexString

import java.io.IOException
import java.net.HttpRetryException
import java.net.SocketTimeoutException

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Each branch reads only the accessor matching the type, because media3 throws
 * IllegalStateException when sourceException, rendererException or unexpectedException is read for
 * another type; any other type gets the catch-all code.
 */
@UnstableApi
fun ExoPlaybackException.toError(extraErrorContext: String) : Error = when (type) {
    ExoPlaybackException.TYPE_SOURCE -> convertSourceExceptionToError(sourceException, extraErrorContext)
    ExoPlaybackException.TYPE_RENDERER -> convertRendererExceptionToError(rendererException, extraErrorContext)
    ExoPlaybackException.TYPE_UNEXPECTED -> convertUnExpectedExceptionToError(unexpectedException, extraErrorContext)
    else -> playbackError(4194824, "Error whose cause could not be identified. $extraErrorContext", this)
}

/**
 * Unlike the overload above, this ignores the failure type and maps by
 * PlaybackException.errorCode; isDrmContent only decides whether codec details are appended for
 * unmatched codes.
 */
@UnstableApi
fun PlaybackException.toError(appContext: Context, isDrmContent: Boolean = false): Error {
   return convertExceptionToError(this, appContext, isDrmContent)
}

/**
 * Decoder setup and DRM session failures get dedicated mapping; any other renderer exception
 * becomes 520, one of the codes isRecoverable checks.
 */
@UnstableApi
fun convertRendererExceptionToError(exception: Exception, extraErrorContext: String) : Error= when (exception) {
    is MediaCodecRenderer.DecoderInitializationException -> convertDecoderInitializationExceptionToError(exception, extraErrorContext)
    is DrmSession.DrmSessionException -> convertDRMSessionExceptionToError(exception, extraErrorContext)
    else -> playbackError(520, "Error Occurred while rendering Content. $extraErrorContext", exception)
}

/**
 * HTTP failures and falling behind the live window get dedicated mapping; any other IOException
 * becomes 131585.
 */
@UnstableApi
fun convertSourceExceptionToError(exception: IOException, extraErrorContext: String) : Error = when (exception) {
    is HttpDataSource.HttpDataSourceException -> convertHttpDataSourceExceptionToError(exception, extraErrorContext)
    is BehindLiveWindowException -> convertBehindLiveWindowExceptionToError(exception, extraErrorContext)
    else -> playbackError(131585, "Failed to fetch Media Source. $extraErrorContext", exception)
}

fun convertUnExpectedExceptionToError(exception: Exception, extraErrorContext: String) : Error =
    playbackError(520, "Unexpected Error Occurred. $extraErrorContext", exception)

@UnstableApi
fun convertDecoderInitializationExceptionToError(decoderException: MediaCodecRenderer.DecoderInitializationException,extraErrorContext: String): Error {
   return when {
        // Every branch yields 523; only the message and attached exception vary. A null codec name
        // means no decoder was picked, so the failure is split into a failed device query, a
        // missing secure decoder, or an undecodable MIME type.
        decoderException.codecInfo?.name == null -> when {
            decoderException.cause is MediaCodecUtil.DecoderQueryException -> {
                // The query exception itself is attached instead of the wrapper; the cast holds
                // because this branch has just checked its type.
                playbackError(523, "Unable to Query Device Decoders. $extraErrorContext", decoderException.cause as Exception)
            }
            decoderException.secureDecoderRequired -> {
                playbackError(523, "Unable to get Secure decoder for \"${decoderException.mimeType}\" mime type: $extraErrorContext", decoderException)
            }
            else -> playbackError(523, "Device Hardware unable to process \"${decoderException.mimeType}\" mime type: $extraErrorContext", decoderException)
        }
        // A decoder was chosen but failed to start, so the CodecException's error code picks the
        // message text.
        decoderException.cause is MediaCodec.CodecException -> {
            val ex = decoderException.cause as MediaCodec.CodecException
            val exceptionMessage = extractCodecExceptionMessage(ex)
            playbackError(523, "${exceptionMessage} $extraErrorContext", ex)
        }
        else -> playbackError(523, "Decoder Initialization Failure. $extraErrorContext", decoderException)
    }
}

/**
 * Keys of the codec detail suffix built by getCodecErrorInfo, each written as ",key:value".
 */
const val DEVICE_CAPABILITIES = "i_dc"
const val CODEC_TYPE = "i_ct"
const val CODEC_USED = "i_cc"
const val VIDEO_DECODER_COUNT = "i_vd"

@UnstableApi
fun convertDRMSessionExceptionToError(drmSessionException: DrmSession.DrmSessionException, extraErrorContext: String): Error {
    val mediaDrmException = drmSessionException.cause
    // Dispatches on the cause, not the session exception. An ErrorfulException cause keeps its own
    // code. An HTTP cause is first mapped as a network error and then rewritten: a timeout's
    // 66050, with its low 16 bits masked off, leaves 65536, and or 0x203 (515) gives 66051.
    // Anything else, including a null cause, gets 517 with the session exception attached.
    return when {
        mediaDrmException is ErrorfulException -> playbackError(mediaDrmException.errorCode, "${mediaDrmException.message}. $extraErrorContext", mediaDrmException)
        // Keep the category bits of the HTTP error and mark the component as a DRM failure
        mediaDrmException is HttpDataSource.HttpDataSourceException -> playbackError(
            convertHttpDataSourceExceptionToError(mediaDrmException, extraErrorContext).errorCode and 0xFFFF.inv() or 0x203,
            "DRM Failure Occurred. $extraErrorContext", mediaDrmException)
        else -> playbackError(517, "Unknown DRM Error Occurred. $extraErrorContext", drmSessionException)
    }
}

/**
 * Invalid status code or content type responses map straight to 131585; other HTTP failures are
 * classified by cause, with timeouts and HttpRetryException as 66050 and SSL or any other
 * Exception cause as 66049.
 */
fun convertHttpDataSourceExceptionToError(dataSourceException: HttpDataSource.HttpDataSourceException, extraErrorContext: String): Error = when (dataSourceException) {
    is HttpDataSource.InvalidResponseCodeException, is HttpDataSource.InvalidContentTypeException -> playbackError(131585, "Invalid Response Code (or) ContentType received. ${extraErrorContext}", dataSourceException)
    else -> {
        // A null cause, or a Throwable that is not an Exception, fails the is Exception check and
        // falls back to 131585 with the wrapper attached.
        when(val exception = dataSourceException.cause) {
            is Exception -> when (exception) {
                is SocketTimeoutException, is HttpRetryException -> playbackError(66050, "Timed-out when making network call to the server. $extraErrorContext", exception)
                is SSLPeerUnverifiedException, is SSLHandshakeException -> playbackError(66049, "SSL Negotiation Failed. $extraErrorContext", exception)
                else -> playbackError(66049, "Unexpected Network Exception. $extraErrorContext", exception)
            }
            else -> playbackError(131585, "Unknown Source Error Occurred. $extraErrorContext", dataSourceException)
        }
    }
}

/**
 * 525 is among the codes isRecoverable checks, and is also what convertExceptionToError gives
 * library code 1002.
 */
@UnstableApi
fun convertBehindLiveWindowExceptionToError(exception: BehindLiveWindowException, extraErrorContext: String): Error =
    playbackError(525, "Playback fell behind the available live window. $extraErrorContext", exception)

@UnstableApi
fun extractCodecExceptionMessage(codecException: MediaCodec.CodecException): String = when (codecException.errorCode) {
    MediaCodec.CodecException.ERROR_RECLAIMED -> "Resource manager reclaimed the media resource used by the codec."
    MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE -> "Unable to allocate required resources."
    else -> "Vendor Specific Codec Error."
}

/**
 * Judges the given Error only by its componentErrorCode, true when its hexString form equals that
 * of 525, 520, 526 or 527.
 */
fun PlaybackException.isRecoverable(error: Error) : Boolean {
    val componentErrorCode = error.componentErrorCode.hexString()
    return (componentErrorCode == 525.hexString()) ||
        (componentErrorCode == 520.hexString()) ||
        (componentErrorCode == 526.hexString()) ||
        (componentErrorCode == 527.hexString())
}

@Suppress("DEPRECATION")
@UnstableApi
fun convertExceptionToError(exception: PlaybackException, appContext: Context, isDrmContent: Boolean = false): Error {
    // Every branch uses this prefix as its message, so the library's code and name travel with the
    // mapped error.
    val errorPrefixWithDetails = "Internal Error Code: ${exception.errorCode}, Internal Error Code Name: ${exception.errorCodeName}"
    // Exact codes and ranges here don't overlap, so branch order doesn't change the result; 2001
    // is split on current connectivity, giving 66062 when offline and 66063 otherwise.
    return when (exception.errorCode) {
        2001 -> if (!isNetworkConnected(appContext)) playbackError(66062, errorPrefixWithDetails, exception) else playbackError(66063, errorPrefixWithDetails, exception)
        2002 -> playbackError(66050, errorPrefixWithDetails, exception)
        in 2003..2006 -> playbackError(131585, errorPrefixWithDetails, exception)
        6001 -> playbackError(523, errorPrefixWithDetails, exception)
        6007 -> playbackError(523, errorPrefixWithDetails, exception)
        6000 -> playbackError(523, errorPrefixWithDetails, exception)
        6002 -> playbackError(515, errorPrefixWithDetails, exception)
        6008 -> playbackError(519, errorPrefixWithDetails, exception)
        in 6003..6006 -> playbackError(517, errorPrefixWithDetails, exception)
        1002 -> playbackError(525, errorPrefixWithDetails, exception)
        in 3001..3004 -> playbackError(131585, errorPrefixWithDetails, exception)
        2007 -> playbackError(66049, errorPrefixWithDetails, exception)
        else -> {
            // Unmatched codes get 520; getCodecErrorInfo returns null for non-DRM content or on
            // any failure while collecting, and then only the prefix is used.
            val codecErrorInfo = getCodecErrorInfo(exception, isDrmContent)
            playbackError(520, errorPrefixWithDetails + (codecErrorInfo ?: ""), exception)
        }
    }
}

@UnstableApi
fun getCodecErrorInfo(exception: PlaybackException, isDrmContent: Boolean): String? {
    // Non-DRM content never gets codec details.
    if (!isDrmContent) return null
    try {
        // Codec type and MIME type are found by searching the exception's text for renderer class
        // names and MIME strings, not from structured fields.
        val exceptionString = exception.toString()

        val codecInfoMap = mutableMapOf<String, String>()

        getCodecType(exceptionString)?.let { element ->
            codecInfoMap[CODEC_TYPE] = element
        }
        // codecVideo is set only for a video renderer whose text names H.264 or H.265, so the
        // secure decoder count is looked up only then.
        var codecVideo: String? = null
        if (codecInfoMap[CODEC_TYPE] == CT_VIDEO) {
            getVideoCodecDetails(exceptionString)?.let { element ->
                codecVideo = element
                codecInfoMap[CODEC_USED] = element
            }
        }
        codecVideo?.let {
            codecInfoMap[VIDEO_DECODER_COUNT] = maxSupportedSecuredDecoders(it).toString()
        }
        DevicePerformanceClassifier.deviceCapability?.let { deviceCapability ->
            codecInfoMap[DEVICE_CAPABILITIES] = deviceCapability.toString()
        }


        // mutableMapOf keeps insertion order, so entries come out as type, codec, decoder count,
        // device capability; an H.264 video failure yields ",i_ct:Video,i_cc:video/avc,i_vd:" plus
        // the count, then the capability if known. With no entries this returns an empty string,
        // not null.
        val errorSuffixSb = StringBuilder()
        codecInfoMap.forEach { (key, value) ->
            errorSuffixSb.append(",$key:$value")
        }

        return errorSuffixSb.toString()
    } catch (exception: Exception) {
        return null
    }
}

/**
 * H.264 is checked first, so text naming both MIME types reports H.264.
 */
fun getVideoCodecDetails(exceptionString: String): String? = when {
    exceptionString.contains(MimeTypes.VIDEO_H264) -> MimeTypes.VIDEO_H264
    exceptionString.contains(MimeTypes.VIDEO_H265) -> MimeTypes.VIDEO_H265
    else -> null

}

/**
 * The video renderer name is checked first; text naming neither renderer yields null and no codec
 * entries.
 */
fun getCodecType(exceptionString: String): String? = when {
    exceptionString.contains(MEDIA_CODEC_VIDEO_RENDERER) -> CT_VIDEO
    exceptionString.contains(MEDIA_CODEC_AUDIO_RENDERER) -> CT_AUDIO
    else -> null
}

/**
 * Values of the i_ct entry; only CT_VIDEO enables the codec and decoder count entries.
 */
const val CT_AUDIO = "Audio"
const val CT_VIDEO = "Video"
/**
 * Class names that getCodecType searches for in the exception text.
 */
const val MEDIA_CODEC_AUDIO_RENDERER = "MediaCodecAudioRenderer"
const val MEDIA_CODEC_VIDEO_RENDERER = "MediaCodecVideoRenderer"
