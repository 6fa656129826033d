/*
 * Converts between Media3 player types and this player's own models: track formats to
 * TrackVariantInfo, seek preferences, ad overlay scopes, track types and media session actions. It
 * also probes the device's Widevine DRM and secure decoders, classifies decoders as software or
 * hardware, and checks network connectivity. The DRM helpers work as a chain:
 * maybeGenerateDRMSessionContextErrorMessage calls captureCurrentDRMSessionContext, which reads
 * open MediaDrm sessions and then asks maxSupportedSecuredDecoders how many secure decoder
 * instances exist. Every function is stateless, and each MediaDrm or MediaCodecList it uses is
 * created inside the call.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.annotation.TargetApi
import android.content.Context
import android.media.MediaCodecList
import android.media.MediaDrm
import android.media.MediaDrm.MediaDrmStateException
import android.media.UnsupportedSchemeException
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.Locale
import java.util.UUID

// Constants
private const val MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS = "numberOfOpenSessions"
/**
 * Property key passed to MediaDrm.getPropertyString in isWidevineL1Available.
 */
private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL = "securityLevel"
/**
 * Compared for exact equality with the securityLevel property, so any other returned level counts
 * as not L1.
 */
private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 = "L1"

/**
 * Builds a [TrackVariantInfo] instance with [type] owning the [TrackVariantInfo], using [format]
 * to populate other attributes of the [TrackVariantInfo].
 */
@UnstableApi
fun buildTrackVariantInfo(type: TrackVariantInfo.Type, format: Format): TrackVariantInfo {
    // Nullable Format fields fall back to the matching TrackVariantInfo.UNKNOWN values, while
    // numeric fields such as bitrate and width are copied unchanged, including whatever unset
    // sentinel Format holds.
    return TrackVariantInfo.Builder()
        .type(type)
        .languageCode(format.language ?: TrackVariantInfo.UNKNOWN.languageCode)
        .mimeType(format.sampleMimeType ?: TrackVariantInfo.UNKNOWN.mimeType)
        .id(format.id ?: TrackVariantInfo.UNKNOWN.id)
        .bitRate(format.bitrate)
        .codecs(format.codecs ?: TrackVariantInfo.UNKNOWN.codecs)
        .channelCount(format.channelCount)
        .sampleRate(format.sampleRate)
        .width(format.width)
        .height(format.height)
        .roles(AudioTrackRole.fromRoleFlags(format.roleFlags))
        .also { builder ->
            format.language?.let {
                // Set only when the format has a language; for example the tag "en" gives the
                // three-letter code "eng".
                builder.iso3LanguageCode(
                    Locale.forLanguageTag(it).isO3Language ?: TrackVariantInfo.UNKNOWN.languageCode
                )
            }
        }.build()
}

/**
 * Returns a pair of open session count and maximum secure decoder instances. It returns null for
 * any scheme other than Widevine and for any exception thrown while probing.
 */
@RequiresApi
@UnstableApi
fun captureCurrentDRMSessionContext(
    drm: DRMScheme = DRMScheme.WIDEVINE,
    mimeType: String = MimeTypes.VIDEO_H264,
    tunnelingMode: Boolean = false
): Pair<Int /*openSessionsCount*/, Int /* maxSupportedSecuredDecoders */>? {
    try {
        val drmID: UUID
        when (drm) {
            DRMScheme.WIDEVINE -> {
                drmID = C.WIDEVINE_UUID
            }

            else -> {
                // Only Widevine is supported.
                return null
            }
        }

        // The constructor throws UnsupportedSchemeException when the device lacks Widevine, which
        // the outer catch turns into null.
        val mediaDrm = MediaDrm(drmID)
        try {
            val openSessionsCount: Int

            // MediaDrm.getOpenSessionCount is only available from Android P; before that the count
            // is read as a String property.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                openSessionsCount = mediaDrm.openSessionCount
            } else {
                val ofs = mediaDrm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS)
                // A non-numeric property value makes toInt throw NumberFormatException, which the
                // generic Exception catch turns into null.
                openSessionsCount = ofs.toInt()
            }
            val maxSupportedSecuredDecoders =
                maxSupportedSecuredDecoders(codecMimeType = mimeType, tunnelingMode = tunnelingMode)
            // The second value is -1 when no secure decoder exists for the MIME type.
            return Pair(openSessionsCount, maxSupportedSecuredDecoders)
        } finally {
            // Runs on both the return and the exception paths, so the MediaDrm is released before
            // the outer catches run.
            mediaDrm.release()
        }
    } catch (exception: MediaDrmStateException) {
        // The specific catches come before the general one. All three return null and differ only
        // in the trace text.
        defaultAdapterLogger.trace { "MediaDrmStateException: ${exception.message}" }
        return null
    } catch (exception: UnsupportedSchemeException) {
        defaultAdapterLogger.trace { "UnsupportedSchemeException: ${exception.message}" }
        return null
    } catch (exception: Exception) {
        defaultAdapterLogger.trace { "Exception: ${exception.message}" }
        return null
    }
}


/**
 * Visits groups in order and the formats inside each group in order. For groups of sizes 2 and 1
 * the action receives (0,0), (0,1), (1,0).
 */
@UnstableApi
fun TrackGroupArray.forEachFormat(action: (groupIndex: Int, formatIndex: Int, Format) -> Unit) {
    for (groupIndex in 0 until length) {
        val trackGroup = get(groupIndex)
        for (formatIndex in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(formatIndex)
            action(groupIndex, formatIndex, format)
        }
    }
}

/**
 * Calls action with each renderer index whose reported type equals the converted track type.
 * UNKNOWN matches renderers that report TRACK_TYPE_UNKNOWN.
 */
@UnstableApi
fun MappingTrackSelector.MappedTrackInfo.forEachRendererOfType(
    type: TrackVariantInfo.Type,
    action: (rendererIndex: Int) -> Unit
) {
    val exoTrackType = type.toExoTrackType()
    for (i in 0 until rendererCount) {
        if (exoTrackType == getRendererType(i)) {
            action(i)
        }
    }
}


/**
 * Returns true only when an active network exists, its capabilities can be read, and it advertises
 * the INTERNET capability.
 */
fun isNetworkConnected(appContext: Context): Boolean {
    val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: Network = connectivityManager.activeNetwork ?: return false
    val networkCapabilities: NetworkCapabilities =
        connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
    return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Classifies a decoder by its name, mostly ignoring case. The "arc." prefix is checked first, so
 * those names always give false. Any name not starting with "omx." or "c2." counts as software.
 * For example "OMX.SEC.avc.sw.dec" gives true and "c2.qti.avc.decoder" gives false. The hevcswvdec
 * comparison is the one exact, case-sensitive match.
 */
internal fun isSoftwareCodec(decoderName: String): Boolean {
    if (decoderName.startsWith("arc.", ignoreCase = true)) {
        return false
    }

    return (
            decoderName.startsWith("omx.google.", ignoreCase = true)
                    || decoderName.startsWith("omx.ffmpeg.", ignoreCase = true)
                    || (decoderName.startsWith(
                "omx.sec.",
                ignoreCase = true
            ) && decoderName.contains(".sw.", ignoreCase = true))
                    || decoderName == "omx.qcom.video.decoder.hevcswvdec"
                    || decoderName.startsWith("c2.android.", ignoreCase = true)
                    || decoderName.startsWith("c2.google.", ignoreCase = true)
                    || (!decoderName.startsWith("omx.", ignoreCase = true)
                    && !decoderName.startsWith("c2.", ignoreCase = true))
            )
}

/**
 * Scans every codec and returns isSoftwareOnly for the first one whose canonicalName equals the
 * given name exactly. It returns false when nothing matches.
 */
@TargetApi(Build.VERSION_CODES.Q)
internal fun isSoftwareCodecV29(decoderName: String): Boolean {
    val rl = MediaCodecList(MediaCodecList.ALL_CODECS)
    val codecInfos = rl.codecInfos
    for (ci in codecInfos) {
        if (decoderName == ci.canonicalName) {
            return ci.isSoftwareOnly
        }
    }
    return false
}

/**
 * Returns false below API 18 or when no secure decoder exists for mimeType. Otherwise it returns
 * true only if Widevine reports the L1 level. A decoder query failure is rethrown as
 * IllegalStateException, and other exceptions propagate.
 */
@UnstableApi
fun isWidevineL1Available(mimeType: String = MimeTypes.VIDEO_H264): Boolean {
    if (Util.SDK_INT < 18) {
        return false
    }
    try {
        val mci = MediaCodecUtil.getDecoderInfo(mimeType, true, false) ?: return false
        val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
        val securityLevel = mediaDrm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaDrm.release()
        } else {
            mediaDrm.release()
        }
        return MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 == securityLevel
    } catch (e: MediaCodecUtil.DecoderQueryException) {
        throw IllegalStateException(e)
    }
}


/**
 * Logs each decoder, skipping encoders, labelled SOFTWARE or HARDWARE from isSoftwareOnly.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal fun logDecoderInfoV29(logger: Logger) {
    val rl = MediaCodecList(MediaCodecList.ALL_CODECS)
    val codecInfos = rl.codecInfos
    for (ci in codecInfos) {
        val deviceType = if (ci.isSoftwareOnly) "SOFTWARE" else "HARDWARE"
        if (!ci.isEncoder) {
            logger.debug { "Decoder: ${ci.canonicalName}, Type: $deviceType" }
        }
    }
}

/**
 * A null or empty list accepts every track. Otherwise at least one role must be shared: roles
 * [MAIN] pass the filter [MAIN, ALTERNATE].
 */
internal fun TrackVariantInfo.matchesRoleFilter(preferredRoles: List<AudioTrackRole>?): Boolean {
    return preferredRoles.isNullOrEmpty() || preferredRoles.any { role -> this.roles.contains(role) }
}

/**
 * Queries the secure decoder for the MIME type and tunneling flag. It returns -1 when no decoder
 * or no capabilities are found.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
@UnstableApi
fun maxSupportedSecuredDecoders(codecMimeType: String, tunnelingMode: Boolean = false): Int {
    return MediaCodecUtil.getDecoderInfo(codecMimeType, true, tunnelingMode)
        ?.capabilities?.maxSupportedInstances ?: -1
}


/**
 * Builds a message only when the context could be captured and the open sessions exceed the secure
 * decoder instances. For example, 3 open sessions against 2 instances yields the message. When the
 * maximum is -1, even 0 open sessions exceed it.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
@UnstableApi
internal fun maybeGenerateDRMSessionContextErrorMessage(): String? {
    val currentDRMSessionContext = captureCurrentDRMSessionContext()
    if (currentDRMSessionContext != null) {
        val (openSessionsCount, maxSupportedSecuredDecoders) = currentDRMSessionContext
        if (openSessionsCount > maxSupportedSecuredDecoders) {
            return "The value of currently opened DRM sessions (${openSessionsCount}) is greater than the value o maximum supported secured decoders (${maxSupportedSecuredDecoders})"
        }
    }
    return null
}


// Maps a media session playback action flag to a player command, or -1 when there is none.
internal fun Long.playbackActionToPlayerCommand(): Int {
    // Matches exact values only, so a combined mask such as 6L gives -1. Several different actions
    // share command 1.
    return when (this) {
        512L -> 1
        4L -> 1
        2L -> 1
        256L -> 5
        64L -> 12
        8L -> 11
        1L -> 3
        1048576L -> 29
        else -> -1
    }
}

internal fun AdOverlayUIScope.toExoAdOverlayInfo(): AdOverlayInfo {
    // Scopes 0 to 3 each map to one purpose. Any other value falls back to PURPOSE_OTHER, the same
    // as 2.
    val exoOverlayPurpose = when (uiScope) {
        0 -> AdOverlayInfo.PURPOSE_CONTROLS
        1 -> AdOverlayInfo.PURPOSE_CLOSE_AD
        2 -> AdOverlayInfo.PURPOSE_OTHER
        3 -> AdOverlayInfo.PURPOSE_NOT_VISIBLE
        else -> AdOverlayInfo.PURPOSE_OTHER
    }
    return AdOverlayInfo.Builder(view, exoOverlayPurpose).build()
}

@UnstableApi
internal fun SeekPreference.toExoSeekParameters(): SeekParameters {
    // The when is exhaustive over the enum, so adding a SeekPreference constant fails compilation
    // until it is mapped here.
    return when (this) {
        SeekPreference.EXACT -> SeekParameters.EXACT
        SeekPreference.CLOSEST_SYNC -> SeekParameters.CLOSEST_SYNC
    }
}

internal fun TrackVariantInfo.Type.toExoTrackType(): @C.TrackType Int {
    return when (this) {
        TrackVariantInfo.Type.UNKNOWN -> C.TRACK_TYPE_UNKNOWN
        TrackVariantInfo.Type.AUDIO -> C.TRACK_TYPE_AUDIO
        TrackVariantInfo.Type.VIDEO -> C.TRACK_TYPE_VIDEO
        TrackVariantInfo.Type.TEXT -> C.TRACK_TYPE_TEXT
    }
}

/**
 * Inverse of toExoTrackType for audio, video and text. Any other Media3 track type becomes
 * UNKNOWN, so converting it and back does not return the original value.
 */
internal fun toVSTB7TrackType(type: @C.TrackType Int): TrackVariantInfo.Type {
    return when (type) {
        C.TRACK_TYPE_AUDIO -> TrackVariantInfo.Type.AUDIO
        C.TRACK_TYPE_VIDEO -> TrackVariantInfo.Type.VIDEO
        C.TRACK_TYPE_TEXT -> TrackVariantInfo.Type.TEXT
        else -> TrackVariantInfo.Type.UNKNOWN
    }
}
