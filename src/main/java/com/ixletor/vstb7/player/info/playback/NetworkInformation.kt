package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * Enhanced network information for a load event. This includes:
 *  * Data information for the chunk under load
 *  * Blended bandwidth estimate up to that point of loading
 *  * Rendition information
 *
 * @property dataSpec Chunk data specification.
 * @property observedBandwidth Observed bandwidth in bps starting from transfer start
 * to the the block before the starting information callback
 * @property formatInformation Concatenated format information of the DataSpec
 * @property bandwidthEstimate Blended bit rate estimate
 * @property dataType Type of data being loaded
 * @property trackType The track type for the loaded media
 * @property formatId Identifier for the format.
 * @property formatBitrate Bitrate in bps
 * @property mediaStartTimeMs Start position of the loaded media.
 * The time as it appears in the content
 * @property elapsedRealtimeMs Wall-clock start time.
 * @property loadDurationMs Duration of loading in millis
 * @property bytesLoaded Total bytes loaded from the request
 * @property formatAverageBitrate Average bitrate for the format in bps
 * @property formatPeakBitrate Peak bitrate for the format in bps
 */
data class NetworkInformation(
    val dataSpec: String = "UNKNOWN",
    val observedBandwidth: Int = -1,
    val formatInformation: String = "UNKNOWN", // Format of the loaded data
    val bandwidthEstimate: Long = -1L, // Player's bandwidth estimate
    val dataType: String = "UNKNOWN",
    val trackType: String = "UNKNOWN",
    val formatId: String = "UNKNOWN",
    val formatBitrate: Int = -1,
    val mediaStartTimeMs: Long = -1L,
    val elapsedRealtimeMs: Long = -1L,
    val loadDurationMs: Long = -1L,
    val bytesLoaded: Long = -1L,
    val formatAverageBitrate: Int = -1,
    val formatPeakBitrate: Int = -1
) : Parcelable {
    /**
     * Reads fields in exactly the order and types that writeToParcel writes them, so the two must
     * change together. A null string falls back to "UNKNOWN", the same as the default.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "UNKNOWN",
        parcel.readInt(),
        parcel.readString() ?: "UNKNOWN",
        parcel.readLong(),
        parcel.readString() ?: "UNKNOWN",
        parcel.readString() ?: "UNKNOWN",
        parcel.readString() ?: "UNKNOWN",
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Write order is the wire format read back by the Parcel constructor. A new field must be
     * added at the same position in both, or later values are read from the wrong offsets.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(dataSpec)
            writeInt(observedBandwidth)
            writeString(formatInformation)
            writeLong(bandwidthEstimate)
            writeString(dataType)
            writeString(trackType)
            writeString(formatId)
            writeInt(formatBitrate)
            writeLong(mediaStartTimeMs)
            writeLong(elapsedRealtimeMs)
            writeLong(loadDurationMs)
            writeLong(bytesLoaded)
            writeInt(formatAverageBitrate)
            writeInt(formatPeakBitrate)
        }
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Replaces the generated data-class toString, so a new property is not printed unless it is
     * added here too.
     */
    override fun toString(): String {
        return "NetworkInformation(dataSpec=$dataSpec, observedBandwidth=$observedBandwidth" +
            ", formatInformation=$formatInformation, bandwidthEstimate=$bandwidthEstimate" +
            ", dataType=$dataType, trackType=$trackType, formatId=$formatId, formatBitrate=$formatBitrate" +
            ", mediaStartTimeMs=$mediaStartTimeMs, elapsedRealtimeMs=$elapsedRealtimeMs" +
            ", loadDurationMs=$loadDurationMs, bytesLoaded=$bytesLoaded" +
            ", formatAverageBitrate=$formatAverageBitrate, formatPeakBitrate=$formatPeakBitrate, )"
    }

    /**
     * Naming the companion CREATOR gives it the static CREATOR field that Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<NetworkInformation> {
        override fun createFromParcel(parcel: Parcel): NetworkInformation {
            return NetworkInformation(parcel)
        }

        /**
         * Used by Android for typed arrays; the slots stay null until they are filled.
         */
        override fun newArray(size: Int): Array<NetworkInformation?> {
            return arrayOfNulls(size)
        }
    }
}
