/*
 * Supplies shared download objects and steps for the download services, all held in one companion
 * object. The download manager and its thread pool are built lazily on first access, and the pool
 * size comes from downloadProperties only if that was set before then. A typical flow creates a
 * DownloadHelper for a media item and prepares it with prepareDownloadAsync, then picks tracks
 * with selectDownloadMediaTracks. The request is then queued through addDownloadAsync, which
 * builds a request carrying JSON metadata and suspends until the manager reports that request's
 * id. The logging and DRM-format lookups read the tracks of a prepared helper.
 */
package com.ixletor.vstb7.player.offline.service.util

import androidx.media3.common.C
import androidx.media3.common.C.TRACK_TYPE_AUDIO
import androidx.media3.common.C.TRACK_TYPE_TEXT
import androidx.media3.common.C.TRACK_TYPE_VIDEO
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper

import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.service.DownloadService
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.util.applicationContext
import com.ixletor.vstb7.util.toBase64

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * Utility methods are defined here to be used by the different download service classes defined in the
 * [com.ixletor.vstb7.player.offline.service] package.
 * This class acts as a dependency container that exposes various objects to download services.
 */
@UnstableApi
internal class DownloadServiceHelper {

    @Instrumented
    companion object {

        /**
         * Channel id handed to downloadNotificationHelper when it is first built.
         */
        internal const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "qp_download_channel"
        /**
         * Thread count used for the download executor only when downloadProperties was never
         * assigned.
         */
        private const val THREAD_POOL_SIZE = 6

        /**
         * Must be assigned before downloadManager is first read for maxDownloadTasks to take
         * effect; assigning it later does not resize the already created pool.
         */
        internal lateinit var downloadProperties: DownloadProperties

        // lateinit is used as the 'downloadExecutor' value should be set when lazily initializing the 'downloadManager'.
        internal lateinit var downloadExecutor: ExecutorService

        // Exoplayer's download manager requires an ExecutorService instance.
        // The number of threads running at a time can be limited by adjusting the size of thread pool.
        // If client provides user-defined download properties, then update the thread pool size.
        // So, we use lazy initialization here to read the 'downloadProperties' only when needed.
        internal val downloadManager: DownloadManager by lazy {
            // For example, properties with maxDownloadTasks = 3 give a pool of 3 threads, while
            // unset properties give a pool of 6. Reading downloadExecutor before this block has
            // run throws, because it is assigned only here.
            if (Companion::downloadProperties.isInitialized) {
                downloadExecutor =
                    Executors.newFixedThreadPool(downloadProperties.maxDownloadTasks)
            } else {
                downloadExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE)
            }

            // The manager shares the database provider, cache and HTTP data source factory from
            // DownloadUtil, so downloads land in the same cache those objects use.
            DownloadManager(
                applicationContext,
                DownloadUtil.databaseProvider,
                DownloadUtil.downloadCache,
                DownloadUtil.httpDataSourceFactory,
                downloadExecutor
            )
        }

        /**
         * Built on first use and bound to the shared channel id.
         */
        internal val downloadNotificationHelper: DownloadNotificationHelper by lazy {
            DownloadNotificationHelper(applicationContext, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        }

        /**
         * Used by downloadHelperFor when the helper maps tracks to renderers.
         */
        internal val renderersFactory: RenderersFactory by lazy {
            DefaultRenderersFactory(applicationContext)
        }

        /**
         * Adds the download request to [DownloadManager] asynchronously.
         */
        internal suspend fun addDownloadAsync( downloadHelper: DownloadHelper, request: com.ixletor.vstb7.player.offline.model.DownloadRequest, keySetID: ByteArray?): Download {
            // This suspension cannot be cancelled, so the caller waits until a change for this
            // request id arrives.
            return suspendCoroutine{ cont ->

                val downloadRequest = buildExoDownloadRequest(downloadHelper,request,keySetID)

                // The listener is registered before the add command is sent, so the first state
                // change for the request cannot fire before anyone listens.
                val listener = object : DownloadManager.Listener {
                    override fun onDownloadChanged(
                        downloadManager: DownloadManager,
                        download: Download,
                        finalException: Exception?
                    ) {
                      // Changes for other downloads are ignored. The listener removes itself on
                      // the first match, so later changes for the same id never resume the
                      // continuation a second time.
                      if(download.request.id == request.id) {
                          downloadManager.removeListener(this)
                          cont.resume(download)
                      }
                    }
                }

                downloadManager.addListener(listener)

                // The add is routed through the download service class instead of calling the
                // manager directly, and false means the service is not started in the foreground.
                androidx.media3.exoplayer.offline.DownloadService.sendAddDownload(
                    applicationContext,
                    DownloadService::class.java,
                    downloadRequest,
                    false)
            }
        }

        /**
         * Builds a download request to be used with [DownloadManager].
         */
        internal fun buildExoDownloadRequest(downloadHelper: DownloadHelper, request:com.ixletor.vstb7.player.offline.model.DownloadRequest, keySetID: ByteArray?): androidx.media3.exoplayer.offline.DownloadRequest {

            // Create a JSON object for media metadata.
            // Pass this metadata to the downloadHelper.
            // Later, this will be added to the DownloadRequest.
            val metadataObject = JSONObject()
            // The metadata object always carries the app metadata and the expiration, and it
            // carries the offline key set id only when one is present.
            metadataObject.put("com.ixletor.vstb7.download.APP_METADATA",request.metadata)

            // A null or zero-length key set id is left out of the JSON, so readers of this data
            // must handle a missing key.
            if (keySetID != null && keySetID.isNotEmpty()) {
                metadataObject.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID",keySetID.toBase64())
            }

            // The expiration is stored as given, with no conversion applied here.
            metadataObject.put("com.ixletor.vstb7.downlaod.APP_EXPIRATION",request.expiration)

            // The JSON text is turned into bytes and becomes the request's custom data, which is
            // stored with the download.
            val objectToByteArray = metadataObject.toString().toByteArray()

            // The returned request uses the given id and reflects whatever track selections the
            // helper holds at this point, so selection must happen before this call.
            return  downloadHelper.getDownloadRequest(request.id, objectToByteArray)
        }

        /**
         * Returns a [DownloadHelper] instance for the given [mediaItem].
         */
        internal fun downloadHelperFor(mediaItem: MediaItem): DownloadHelper {
            // The helper reads media through DownloadUtil.dataSourceFactory and uses the shared
            // renderers factory to map tracks.
            return  DownloadHelper.forMediaItem(applicationContext, mediaItem,renderersFactory,DownloadUtil.dataSourceFactory)
        }

        /**
         * Look for the first [Format] that contains [DrmInitData] from the tracks of the [DownloadHelper].
         */
        internal fun getFirstFormatWithDrmInitData(helper: DownloadHelper): Format? {
            // The search goes in period, renderer, group, then format order and stops at the first
            // format carrying drmInitData. It returns null when no track has any, and for progressive
            // media (no manifest), whose helper holds no mapped track info.
            if (helper.manifest == null) return null
            // Unlike logTracksInfo, this scan covers every period, not only the first.
            for (periodIndex in 0 until helper.periodCount) {
                val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]
                        for (formatIndex in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(formatIndex)
                            if (format.drmInitData != null) {
                                return format
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns media track type as String.
         */
        internal fun getTrackTypeLabelFor(rendererType: Int, downloadLogger: Logger) : String {
            // Maps a track type to a label for log lines. Any value other than the four listed,
            // such as an image track type, yields UNKNOWN and logs a warning.
            return when (rendererType) {
                C.TRACK_TYPE_DEFAULT -> "DEFAULT"
                C.TRACK_TYPE_AUDIO -> "AUDIO"
                C.TRACK_TYPE_VIDEO -> "VIDEO"
                C.TRACK_TYPE_TEXT -> "TEXT"
                else -> {
                    downloadLogger.warn { "Unsupported Track Type $rendererType" }
                    "UNKNOWN"
                }
            }
        }

        /**
         * Logs the track info of the given [DownloadHelper] with the level 'TRACE'.
         * - Track  Type
         * - [Format]
         */
        internal fun logTracksInfo(downloadHelper: DownloadHelper,downloadLogger: Logger) {

            // The log covers only period 0, and renderers with no track groups are skipped without
            // a label or a warning.
            downloadLogger.trace { "===== START DOWNLOAD MEDIA TRACKS INFO LOG ====" }

            val periodCount = downloadHelper.periodCount

            // Returning here avoids asking for mapped track info of a period that does not exist.
            if (periodCount <= 0) {
                downloadLogger.trace { "Download media has no dash periods." }
                return
            }

            // Only the first period is logged, even when the helper reports more than one.
            val mappedTrackInfo = downloadHelper.getMappedTrackInfo(/* periodIndex = */ 0 /* We use only one period. */)

            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {

                val rendererType  = mappedTrackInfo.getRendererType(rendererIndex)
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)

                // Empty renderers are skipped before labelling, so unsupported types that have no
                // tracks produce no warning.
                if (trackGroups.isEmpty) {
                    continue
                }

                val trackTypeLabel = getTrackTypeLabelFor(rendererType, downloadLogger)

                for (groupIndex in 0 until trackGroups.length) {
                    val mediaTrackGroup = trackGroups.get(groupIndex)

                    for(trackIndex in 0 until mediaTrackGroup.length) {
                        val trackFormat = mediaTrackGroup.getFormat(trackIndex)
                        // Each format gets its own trace line with its type label, for example a
                        // VIDEO label followed by the format's log string.
                        downloadLogger.trace { "${trackTypeLabel}: ${Format.toLogString(trackFormat)}" }
                    }
                }
            }

            downloadLogger.trace { "===== END DOWNLOAD MEDIA TRACKS INFO LOG ====" }

        }

        /**
         * Prepares the [DownloadHelper] asynchronously.
         * The helper is released if the coroutine is cancelled.
         */
        @UnstableApi
        @Throws(IOException::class)
        internal suspend fun prepareDownloadAsync(downloadHelper: DownloadHelper, downloadLogger: Logger): DownloadHelper {
            // The continuation resumes with the same helper instance that was passed in, once it
            // is prepared.
            return suspendCancellableCoroutine { cont ->

                cont.invokeOnCancellation {
                    // On cancellation the helper is released. A callback arriving after that has
                    // no effect, because a cancelled continuation ignores later resumes.
                    downloadHelper.release()
                }

                downloadHelper.prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                        downloadLogger.trace { "DownloadHelper prepared" }
                        // tracksInfoAvailable is not checked here, so callers get the helper back
                        // even when it holds no track info.
                        cont.resume(helper)
                    }

                    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                        downloadLogger.error { "DownloadHelper prepare error: $e" }
                        // The preparation's IOException is rethrown to the suspended caller.
                        cont.resumeWithException(e)
                    }
                })
            }
        }

        /**
         * Records two candidates for one audio group: a track whose language is in
         * trackLanguageCodes goes into selectedOverrides, and a default index goes into
         * fallbackOverrides. The default is the first track with the main role flag, or index 0
         * when nothing matches, no main track exists and the group is not empty. For example, with
         * formats en, fr(main) and de and the codes [de], index 2 is selected and index 1 is the
         * fallback. With the codes [es] and no main track, only the fallback index 0 is recorded.
         */
        internal fun selectAudioTracks(
            mediaTrackGroup: TrackGroup,
            trackLanguageCodes: List<String>,
            selectedOverrides: MutableMap<TrackGroup, TrackSelectionOverride>,
            fallbackOverrides: MutableMap<TrackGroup, TrackSelectionOverride>
        ) {
            val matchingTrackIndices = mutableListOf<Int>()
            var defaultAudioTrackIndex: Int? = null

            for (trackIndex in 0 until mediaTrackGroup.length) {
                val trackFormat = mediaTrackGroup.getFormat(trackIndex)

                if (trackFormat.language in trackLanguageCodes) {
                    matchingTrackIndices.add(trackIndex)
                }

                if (defaultAudioTrackIndex == null &&
                    (trackFormat.roleFlags and C.ROLE_FLAG_MAIN) != 0
                ) {
                    defaultAudioTrackIndex = trackIndex
                }
            }

            // If none exists, then select the first available audio track
            if (defaultAudioTrackIndex == null && matchingTrackIndices.isEmpty() && mediaTrackGroup.length > 0) {
                // When no language matches and no main-role track was found above, index 0 becomes
                // the fallback.
                defaultAudioTrackIndex = 0
            }

            // Override audio track selections
            matchingTrackIndices.forEach { trackIndex ->
                selectedOverrides[mediaTrackGroup] =
                    TrackSelectionOverride(mediaTrackGroup, trackIndex)
            }
            // A fallback is recorded even when language matches exist, and
            // selectDownloadMediaTracks decides which map is used.
            defaultAudioTrackIndex?.let { trackIndex ->
                fallbackOverrides[mediaTrackGroup] =
                    TrackSelectionOverride(mediaTrackGroup, trackIndex)
            }
        }


        /**
         * Builds the final track selection for a prepared helper. Existing selections are cleared
         * first, and candidates are collected from the tracks of period 0. Audio and text
         * preferences are also added as language selections, and the resulting parameters are
         * applied to every period.
         */
        @OptIn(UnstableApi::class)
        internal fun selectDownloadMediaTracks(preferredVideoVariant: TrackVariantInfo, preferredAudioVariants: Array<TrackVariantInfo>, preferredTextVariants: Array<TrackVariantInfo>, downloadHelper: DownloadHelper) {

            // Clear previously selected or cached tracks, if any.
            for (periodIndex in 0 until downloadHelper.periodCount) {
                // Without this, selections from an earlier call would add to the new ones, because
                // addTrackSelection only adds.
                downloadHelper.clearTrackSelections(periodIndex)
            }

            val periodIndex = 0 // We use only one period for download media.

            // getTracks reads period 0 only, so tracks in later periods do not add candidates.
            val tracks = downloadHelper.getTracks(/* periodIndex= */ periodIndex)

            val selectedVideoTrackOverrides = mutableMapOf<TrackGroup, TrackSelectionOverride>()
            val selectedAudioTrackOverrides = mutableMapOf<TrackGroup, TrackSelectionOverride>()
            val fallbackAudioTrackOverrides = mutableMapOf<TrackGroup, TrackSelectionOverride>()

            for (trackGroup in tracks.groups) {

                val mediaTrackGroup = trackGroup.mediaTrackGroup

                when (trackGroup.type) {
                    TRACK_TYPE_VIDEO -> {
                        selectVideoTracks(mediaTrackGroup, preferredVideoVariant.bitRate, selectedVideoTrackOverrides)
                    }

                    TRACK_TYPE_AUDIO -> {
                        val preferredLanguageTag = preferredAudioVariants.map { it.languageCode }
                        // This runs once for each audio group, and it adds a language-based
                        // selection on top of the override built below.
                        downloadHelper.addAudioLanguagesToSelection(*preferredLanguageTag.toTypedArray())
                        selectAudioTracks(mediaTrackGroup, preferredLanguageTag, selectedAudioTrackOverrides,fallbackAudioTrackOverrides)
                    }

                    TRACK_TYPE_TEXT -> {
                        val preferredLanguages = preferredTextVariants.map { it.languageCode }.toTypedArray()
                        // Text tracks are chosen only through this language selection. No text
                        // override is built.
                        downloadHelper.addTextLanguagesToSelection(/* renderOnlyInSelectedAudioLanguages= */ true,
                            *preferredLanguages)
                    }
                }
            }

            // The overrides are built on the helper's default selector parameters, not on whatever
            // the helper used before.
            val defaultParameters = DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS
            val builder = defaultParameters.buildUpon()

            if (selectedVideoTrackOverrides.isNotEmpty()) {
                // Overrides of a type are cleared only when new ones exist for it, so an empty
                // video map leaves the default video behaviour in place.
                builder.clearOverridesOfType(TRACK_TYPE_VIDEO)
                selectedVideoTrackOverrides.values.forEach { builder.addOverride(it) }
            }

            // Language matches win. Only when no audio group matched does one fallback apply,
            // namely the first one inserted, which comes from the earliest audio group that had a
            // fallback.
            if (selectedAudioTrackOverrides.isNotEmpty()) {
                builder.clearOverridesOfType(TRACK_TYPE_AUDIO)
                selectedAudioTrackOverrides.values.forEach{builder.addOverride(it)}
            } else if (fallbackAudioTrackOverrides.isNotEmpty()) {
                builder.clearOverridesOfType(TRACK_TYPE_AUDIO)
                builder.addOverride(fallbackAudioTrackOverrides.values.first())
            }

            val finalParameters = builder.build()

            for (i in 0 until downloadHelper.periodCount) {
                // The same parameters are added for every period, although the candidates came
                // only from period 0.
                downloadHelper.addTrackSelection(i, finalParameters)
            }
        }

        /**
         * Selects the track with the bitrate nearest to [preferredBitrate] from the provided [mediaTrackGroup].
         */
        internal fun selectVideoTracks(
            mediaTrackGroup: TrackGroup,
            preferredBitrate: Int,
            overrides: MutableMap<TrackGroup, TrackSelectionOverride>
        ) {
            // -1 means there is no preferred bitrate.
            if (preferredBitrate == -1) return

            // The nearest choice starts empty, and the difference starts at Int.MAX_VALUE, so the
            // first track always becomes the initial candidate.
            var nearestTrackOverride: TrackSelectionOverride? = null
            var nearestBitrateDifference = Int.MAX_VALUE

            for (trackIndex in 0 until mediaTrackGroup.length) {
                val videoTrackFormat = mediaTrackGroup.getFormat(trackIndex)
                // For example, bitrates of 800k, 1.5M and 3M against a preferred 2M give
                // differences of 1.2M, 500k and 1M, so index 1 is chosen.
                val bitrateDifference = kotlin.math.abs(videoTrackFormat.bitrate - preferredBitrate)

                // The strict less-than keeps the earlier index when two tracks are equally near.
                if (bitrateDifference < nearestBitrateDifference) {
                    nearestTrackOverride = TrackSelectionOverride(mediaTrackGroup, trackIndex)
                    nearestBitrateDifference = bitrateDifference
                }
            }

            // An empty group leaves nothing to choose, so no entry is written for it.
            nearestTrackOverride?.let {
                overrides[mediaTrackGroup] = it
            }
        }
    }
}
