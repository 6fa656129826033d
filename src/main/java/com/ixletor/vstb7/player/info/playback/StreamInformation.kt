/*
 * Holds a snapshot of playback statistics: buffer range, frame rates and drop counts, resolution,
 * audio and video decoders, startup and stall figures, play, pause, wait and seek totals, and
 * startup timing data. It is Parcelable, so it can be passed through an Android Parcel.
 * writeToParcel writes every field in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Unset numbers default to -1 or 0, and both decoders
 * default to an UNKNOWN codec.
 */
package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property. The var
 * properties can be changed in place, while the val ones can only be changed through copy.
 */
public data class StreamInformation(
    /**
     * Buffer range.
     */
    public var bufferedRange: BufferedRange = BufferedRange(),

    /**
     * The actual number of individual decoded frames per second.
     * This value may easily go up and down.
     */
    public var decodedFrameRate: Int = -1,

    /**
     * The actual number of individual displayed frames per second.
     * This value may easily go up and down.
     */
    public var displayedFrameRate: Int = -1,

    /**
     * Total number of dropped frames while decoding.
     */
    public var droppedDecodedFrameCount: Int = 0,

    /**
     * Total number of dropped frames while displaying.
     */
    public var droppedDisplayableFrameCount: Int = 0,

    public var videoResolution: VideoResolution = VideoResolution(),

    /**
     * Current audio decoder information.
     */
    public var audioDecoderInfo: DecoderInfo = DecoderInfo(
        codecName = "UNKNOWN",
        codecType = CodecType.UNKNOWN
    ),
    public var videoDecoderInfo: DecoderInfo = DecoderInfo(
        codecName = "UNKNOWN",
        codecType = CodecType.UNKNOWN
    ),

    public val startupTimeMs: Long = -1L,

    public val timeWeightedIndicatedBitRate: Double = -1.0,

    public val stallRate: Double = 0.0,
    public val stallWaitRatio: Double = 0.0,

    public val totalStallTimeMs: Long = -1L,
    public val numberOfStalls: Int = 0,

    public var videoFrameProcessingOffsetAverage: Long = -1,

    public var droppedToKeyframeCount: Int = -1,

    public val totalPlayTimeMs: Long = -1L,

    public val totalPausedTimeMs: Long = -1L,

    public val totalWaitTimeMs: Long = -1L,

    public val totalSeekTimeMs: Long = -1L,

    public val programWatchedDurationMs: Long = -1L,

    public val streamStartUpTimeData: StreamStartUpTimeData = StreamStartUpTimeData(),
) : Parcelable {

    /**
     * Each read must match writeToParcel in both position and type, or every later field gets the
     * wrong bytes. For example, reading startupTimeMs with readInt would shift
     * timeWeightedIndicatedBitRate. The !! turns a null nested object into a NullPointerException.
     */
    public constructor(parcel: Parcel) : this(
        bufferedRange = parcel.readParcelable<BufferedRange>(BufferedRange::class.java.classLoader)!!,
        decodedFrameRate = parcel.readInt(),
        displayedFrameRate = parcel.readInt(),
        droppedDecodedFrameCount = parcel.readInt(),
        droppedDisplayableFrameCount = parcel.readInt(),
        videoResolution = parcel.readParcelable<VideoResolution>(VideoResolution::class.java.classLoader)!!,
        audioDecoderInfo = parcel.readParcelable<DecoderInfo>(DecoderInfo::class.java.classLoader)!!,
        videoDecoderInfo = parcel.readParcelable<DecoderInfo>(DecoderInfo::class.java.classLoader)!!,

        startupTimeMs = parcel.readLong(),
        timeWeightedIndicatedBitRate = parcel.readDouble(),
        stallRate = parcel.readDouble(),
        stallWaitRatio = parcel.readDouble(),
        totalStallTimeMs = parcel.readLong(),
        numberOfStalls = parcel.readInt(),

        videoFrameProcessingOffsetAverage = parcel.readLong(),
        droppedToKeyframeCount = parcel.readInt(),

        totalPlayTimeMs = parcel.readLong(),
        totalPausedTimeMs = parcel.readLong(),
        totalWaitTimeMs = parcel.readLong(),
        totalSeekTimeMs = parcel.readLong(),
        programWatchedDurationMs = parcel.readLong(),
        streamStartUpTimeData = parcel.readParcelable<StreamStartUpTimeData>(StreamStartUpTimeData::class.java.classLoader)!!,
    )

    /**
     * Zero means no special contents, such as file descriptors, are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any new field must be written here and read at the same position in the Parcel constructor.
     * The flags value is passed on to each nested writeParcelable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bufferedRange, flags)
        parcel.writeInt(decodedFrameRate)
        parcel.writeInt(displayedFrameRate)
        parcel.writeInt(droppedDecodedFrameCount)
        parcel.writeInt(droppedDisplayableFrameCount)
        parcel.writeParcelable(videoResolution, flags)
        parcel.writeParcelable(audioDecoderInfo, flags)
        parcel.writeParcelable(videoDecoderInfo, flags)

        // A Long followed by a Double, so the reader must use readLong and then readDouble.
        parcel.writeLong(startupTimeMs)
        parcel.writeDouble(timeWeightedIndicatedBitRate)

        // The four stall values are two Doubles, a Long and an Int, matching the reads in the
        // constructor.
        parcel.writeDouble(stallRate)
        parcel.writeDouble(stallWaitRatio)
        parcel.writeLong(totalStallTimeMs)
        parcel.writeInt(numberOfStalls)

        parcel.writeLong(videoFrameProcessingOffsetAverage)
        parcel.writeInt(droppedToKeyframeCount)

        parcel.writeLong(totalPlayTimeMs)
        parcel.writeLong(totalPausedTimeMs)
        parcel.writeLong(totalWaitTimeMs)
        parcel.writeLong(totalSeekTimeMs)
        parcel.writeLong(programWatchedDurationMs)
        // This is written last, so it must stay the last read in the constructor.
        parcel.writeParcelable(streamStartUpTimeData, flags)
    }

    /**
     * Kotlin exposes a companion named CREATOR as a static field, and Android's Parcelable lookup
     * finds it there.
     */
    public companion object CREATOR : Parcelable.Creator<StreamInformation> {
        override fun createFromParcel(parcel: Parcel): StreamInformation {
            return StreamInformation(parcel)
        }

        /**
         * Returns an array of nulls of the given size for the Parcel machinery to fill.
         */
        override fun newArray(size: Int): Array<StreamInformation?> {
            return arrayOfNulls(size)
        }
    }
}
