/*
 * Prepares media3 DownloadHelper instances for a download request, chooses which video, audio and
 * text tracks it should fetch, and obtains a DRM license for it. prepareContent releases any
 * helper cached under the request's media URL, builds a new one on the main dispatcher and stores
 * it in preparedDownloadHelpers, then suspends until the helper's prepare callback reports success
 * or an IOException. On a prepared helper, chooseStreams logs the mapped tracks, clears each
 * period's selections and then adds video, audio and text selections in that order. disposeContent
 * shares the same URL-keyed cache; it releases the helper and drops its entry.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.TrackGroupArray
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import java.io.IOException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Added to the chosen video bitrate to form the maximum bitrate cap. For example, a closest track
 * of 800000 gives a cap of 801024.
 */
const val ONE_KILO_BYTE = 1024;

@UnstableApi
fun addAudioStreams(
    request: DownloadRequest,
    helper: DownloadHelper
) {
    // Each preferred audio variant contributes its language code, and the array is spread into the
    // vararg call.
    val audioLanguages = request.downloadStreamPreference.preferredAudioVariants.map { it.languageCode }.toTypedArray()
    helper.addAudioLanguagesToSelection(*audioLanguages)
}

@UnstableApi
fun addTextStreams(
    request: DownloadRequest,
    helper: DownloadHelper
) {
    val textLanguages = request.downloadStreamPreference.preferredTextVariants.map { it.languageCode }.toTypedArray()
    // The true argument is media3's selectUndeterminedTextLanguage flag, so text tracks with no
    // declared language are selected as well as the listed languages.
    helper.addTextLanguagesToSelection(true, *textLanguages)
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.addVideoStreamSelections(
    context: Context,
    request: DownloadRequest,
    helper: DownloadHelper
) {
    val trackSelectorParameters =
        DownloadHelper.getDefaultTrackSelectorParameters(context).buildUpon()
    val preferredVideoBitrate = request.downloadStreamPreference.preferredVideoVariant.bitRate
    // A bitrate of -1 means no preference, so the default parameters are used without a video
    // bitrate cap.
    if (preferredVideoBitrate != -1) {
        // Snaps the preference to a bitrate that actually exists in the first period's video
        // tracks, so the cap lands just above a real track.
        val bitrate = getClosestBitrateFor(preferredVideoBitrate, helper)
        downloadLogger.trace { "choosing max bitrate as $bitrate for preferred value $preferredVideoBitrate"
        }
        trackSelectorParameters.setMaxVideoBitrate(bitrate + ONE_KILO_BYTE)
    }
    val trackSelectionParameters = trackSelectorParameters.build()


    // The same parameters are applied to every period.
    for (periodIndex in 0 until helper.periodCount) {
        helper.addTrackSelection(periodIndex, trackSelectionParameters)
    }
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.chooseStreams(
    context: Context,
    request: DownloadRequest,
    helper: DownloadHelper
) {
    printStreamInfo(helper)

    // Clearing first means the three add calls below accumulate on empty selections, not on the
    // selections made during preparation.
    for (index in 0 until helper.periodCount) {
        helper.clearTrackSelections(index)
    }

    addVideoStreamSelections(context, request, helper)
    addAudioStreams(request, helper)
    addTextStreams(request, helper)
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.disposeContent(request: DownloadRequest) {
    disposeDownloadHelper(request)
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.disposeDownloadHelper(request: DownloadRequest) {
    // Helpers are keyed by media URL, so requests that share a URL share one cache entry.
    val downloadHelper = preparedDownloadHelpers[request.mediaURL]
    downloadHelper?.let {
        downloadLogger.trace { "disposing helper ${request.mediaURL}" }
        // The release is posted to the main dispatcher, while the map entry is removed right away
        // on the calling thread.
        coroutineScope.launch(Dispatchers.Main) { it.release() }
        preparedDownloadHelpers.remove(request.mediaURL)
    }
}

@UnstableApi
internal suspend fun ExoDownloadManagerAdapter.downloadHelperFor(
    context: Context,
    request: DownloadRequest
): DownloadHelper
{
    val uri = Uri.parse(request.mediaURL)
    val dataSourceFactory = this.downloadDataSourceFactory
    val renderersFactory = this.renderersFactory

    val drmSessionManager = buildDRMSessionManager(
        context,
        request.mediaURL,
        request.drmScheme,
        request.drmLicenseURL ?: "",
        request.id,
        drmDelegate,
        this,
        this.downloadLogger
    )

    val mediaItem = MediaItem.fromUri(uri)
    // The helper is constructed on the main dispatcher, and await suspends the caller until it
    // exists. DASH, Smooth Streaming and HLS get the adapter's renderers, data source and DRM
    // session manager. OTHER uses the context-only overload.
    val downloadHelper = coroutineScope.async(Dispatchers.Main) {
        when (request.mediaType) {
            MediaType.DASH,
            MediaType.SMOOTH_STREAMING,
            MediaType.HLS -> DownloadHelper.forMediaItem(
                mediaItem,
                DownloadHelper.getDefaultTrackSelectorParameters(context),
                renderersFactory,
                dataSourceFactory,
                drmSessionManager
            )
            MediaType.OTHER -> {
                DownloadHelper.forMediaItem(context, mediaItem)
            }
        }
    }.await()

    downloadLogger.trace { "prepared helper for ${request.mediaURL}" }
    // This overwrites any existing entry for the URL; prepareContent disposes the old helper
    // before calling here.
    preparedDownloadHelpers[request.mediaURL] = downloadHelper
    return downloadHelper
}

@UnstableApi
internal suspend fun ExoDownloadManagerAdapter.downloadLicense(
    request: DownloadRequest,
    helper: DownloadHelper
): Result<ByteArray, Error> = withContext(Dispatchers.IO) {
    // The handler is chosen by media type and DRM scheme, and it runs on the IO dispatcher.
    val licenseHandler = licenseHandlerFactory.createLicenseHandler(
        request.mediaType,
        request.drmScheme
    )
    try {
        Result.Success(licenseHandler.downloadLicense(request, helper))
    } catch (exception: DrmSession.DrmSessionException) {
        downloadLogger.trace { "license_failure" }
        Result.Failure(
            ErrorUtils.Error(
                8389125,
                "Unable to Obtain License for the Download Candidate",
                exception
            )
        )
    }
}

@UnstableApi
fun getClosesBitrateInTrackGroupFor(
    preferredBitrate: Int,
    trackGroupArray: TrackGroupArray
): Int
{
    // Every format in every group is scanned. Because the comparison is strict, the first format
    // reaching the smallest delta wins a tie. Example: preferred 1000000 and tracks 600000,
    // 1200000, 800000 give deltas 400000, 200000, 200000, so 1200000 is returned. With no formats,
    // the preference itself is returned.
    var closestDelta = Int.MAX_VALUE
    var closestBitrate = preferredBitrate
    for (index in 0 until trackGroupArray.length) {
        val trackGroup = trackGroupArray[index]
        for (formatIndex in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(formatIndex)
            val delta = abs(format.bitrate - preferredBitrate)
            if (delta < closestDelta) {
                closestDelta = delta
                closestBitrate = format.bitrate
            }
        }
    }
    return closestBitrate
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.getClosestBitrateFor(
    preferredBitrate: Int,
    helper: DownloadHelper
): Int
{
    // Only period 0 is inspected, and the first video renderer with non-empty track groups decides
    // the result. Otherwise the preference is returned unchanged.
    if (helper.periodCount > 0) {
        helper.getMappedTrackInfo(0).let { mappedTrackInfo ->
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
                val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
                if (trackGroupArray.length != 0 && rendererType == C.TRACK_TYPE_VIDEO) {
                    return getClosesBitrateInTrackGroupFor(preferredBitrate, trackGroupArray)
                }
            }
        }
    }

    if (helper.periodCount <= 0) {
        downloadLogger.trace { "no periods found, sending back the preferredBitrate" }
    }

    return preferredBitrate
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.getRendererLabelFor(rendererType: Int): String
{
    return when (rendererType) {
        C.TRACK_TYPE_DEFAULT -> "DEFAULT"
        C.TRACK_TYPE_AUDIO -> "AUDIO"
        C.TRACK_TYPE_VIDEO -> "VIDEO"
        C.TRACK_TYPE_TEXT -> "TEXT"
        else -> {
            // Track types outside the four handled here are logged as a warning and labelled
            // UNKNOWN.
            downloadLogger.warn { "Unsupported Track Type $rendererType" }
            "UNKNOWN"
        }
    }
}

@UnstableApi
@Throws(IOException::class)
suspend fun DownloadHelper.prepareAsync(): DownloadHelper =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // Cancelling the waiting coroutine releases the helper, which stops any preparation
            // still in progress.
            release()
        }
        // Exactly one of these callbacks resumes the continuation. Success yields this same
        // helper, and an error rethrows the IOException at the suspension point, hence the @Throws
        // annotation.
        prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                continuation.resumeWith(kotlin.Result.success(helper))
            }

            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        })
    }

@UnstableApi
internal suspend fun ExoDownloadManagerAdapter.prepareContent(
    context: Context,
    request: DownloadRequest
): DownloadHelper = withContext(Dispatchers.IO) {
    // The cached helper for the same URL is released before its replacement is built and cached.
    disposeDownloadHelper(request)
    val recreatedDownloadHelper = downloadHelperFor(context, request)
    // The prepared helper is returned to the caller and also stays in preparedDownloadHelpers
    // until disposeContent is called.
    recreatedDownloadHelper.prepareAsync()
}
@UnstableApi
internal fun ExoDownloadManagerAdapter.printStreamInfo(helper: DownloadHelper)
{
    downloadLogger.trace { "===== stream_info ====" }
    // Without periods there is no mapped track info to read, so the closing marker line is not
    // logged either.
    if (helper.periodCount <= 0) {
        downloadLogger.trace { "media has no periods." }
        return
    }

    helper.getMappedTrackInfo(0).let { mappedTrackInfo ->
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
            val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
            // Renderers with no track groups are skipped, so only renderers that have streams are
            // printed.
            if (trackGroupArray.isEmpty.not()) {
                val label = getRendererLabelFor(rendererType)
                printTrackGroupInfo(label, trackGroupArray)
            }
        }
    }

    downloadLogger.trace { "===== stream_info-end ====" }
}

@UnstableApi
internal fun ExoDownloadManagerAdapter.printTrackGroupInfo(
    trackLabel: String,
    trackGroupArray: TrackGroupArray
)
{
    if (trackGroupArray.isEmpty) {
        downloadLogger.trace { "$trackLabel: No Mapped Streams" }
    } else {
        for (trackGroupIndex in 0 until trackGroupArray.length) {
            val trackGroup = trackGroupArray[trackGroupIndex]
            for (trackIndex in 0 until trackGroup.length) {
                val trackFormat = trackGroup.getFormat(trackIndex)
                // One trace line is logged per format, prefixed with the renderer label.
                downloadLogger.trace { "$trackLabel: ${Format.toLogString(trackFormat)}" }
            }
        }
    }
}
