/*
 * Presents a Media3 Download through the app's Download interface. At construction the request
 * data is decoded as UTF-8 and parsed as JSON once. The key set and app metadata are read from
 * that parsed object on each access. The id and media URL are copied from the request at
 * construction, while progress and state are read from the wrapped download on each access. Media3
 * state codes map onto the app's DownloadState values, and unknown codes become STALE.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download as ExoDownloadItem
import androidx.media3.exoplayer.offline.Download as ExoDownloadState

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.decodeBase64

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * An adapter that wraps the complex Media3 [ExoDownloadItem] download object and presents it
 * through our app's generic [Download] interface.
 *
 * The constructor fetches and parses metadata on initialization.
 */
@UnstableApi
internal class ExoDownloadAdapter(
    internal val download: ExoDownloadItem,
    downloadLogger: Logger? = null
) : Download {

    /**
     * When the request data is not valid JSON, the error is logged if a logger was given and the
     * field stays null. The later getters then fall back to an empty key set and an empty metadata
     * string.
     */
    private val metadataJSON = try {
        JSONObject(String(download.request.data, Charsets.UTF_8))
    } catch (e: JSONException) {
        downloadLogger?.error { "Download parsing failed: $e" }
        null
    }

    override val id: String = download.request.id

    /**
     * Nothing in this class reads the expiration from the stored JSON; it stays 0 until a caller
     * assigns it.
     */
    override var expiration: Long = 0L

    /**
     * Recomputed on every read: the string under OFFLINE_KEYSET is Base64-decoded, and an unparsed
     * JSON yields an empty array.
     */
    val keySetID: ByteArray
        get() = metadataJSON?.optString(OFFLINE_KEYSET, "")
            ?.decodeBase64()
            ?: byteArrayOf()

    override val mediaURL: String = download.request.uri.toString()

    /**
     * getString throws a JSONException when a parsed object lacks APP_METADATA; only an unparsed
     * JSON gives "".
     */
    override val metadata: String
        get() = metadataJSON?.getString(APP_METADATA) ?: ""

    override val progressPercent: Float
        get() = download.percentDownloaded

    override val state: DownloadState
        get() = when(download.state) {
            // RESTARTING is reported to callers as QUEUED, so the app does not tell the two states
            // apart.
            ExoDownloadState.STATE_QUEUED, ExoDownloadState.STATE_RESTARTING -> DownloadState.QUEUED
            ExoDownloadState.STATE_STOPPED -> DownloadState.PAUSED
            ExoDownloadState.STATE_DOWNLOADING -> DownloadState.DOWNLOADING
            ExoDownloadState.STATE_COMPLETED -> DownloadState.COMPLETED
            ExoDownloadState.STATE_FAILED -> DownloadState.FAILED
            ExoDownloadState.STATE_REMOVING -> DownloadState.REMOVING
            else -> DownloadState.STALE
        }

    /**
     * Builds the string from the getters, so it decodes the metadata and maps the state each time
     * it is called.
     */
    override fun toString(): String =
        "id: $id, mediaURL: $mediaURL, state: $state, progress: $progressPercent, metadata: $metadata, expiration: $expiration"
}
