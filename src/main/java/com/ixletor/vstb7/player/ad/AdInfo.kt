package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable

/**
 * Data structure containing information about an ad.
 * @property adID Ad ID used to uniquely identify the ad.
 * @property sequence Sequence of this ad in an [AdBreakInfo].
 * @property adStartTimeOffsetMs Time, in milliseconds, from the start of the [AdBreakInfo] when the ad is played.
 * @property durationMs Total duration, in milliseconds, of the ad.
 * @property remainingTimeMs Remaining time, in milliseconds, of the ad.
 * @property isSkippable Boolean identifying whether the ad is skippable or not.
 * @property skipOffsetMs Time, in milliseconds, into the ad at which the ad can be skipped, -1 if not applicable or ad is not skippable.
 * @property isFiller Boolean identifying if the ad is a filler for the parent [AdBreakInfo] of this ad.
 * Filler ads were not requested for this ad break, but instead are presented to bring an ad break's and associated stream's duration back into line.
 * @property adBreakInfo Reference to the associated [AdBreakInfo].
 * @property adVastProperties Object with additional VAST properties.
 * @property adTitle Title of the ad.
 */
data class AdInfo(val adID: String,
                  val sequence: Int,
                  val adStartTimeOffsetMs: Double = -1.0,
                  val durationMs: Double = -1.0,
                  val remainingTimeMs: Double = -1.0,
                  val isSkippable: Boolean = false,
                  val skipOffsetMs: Double? = -1.0,
                  val isFiller: Boolean = false,
                  val adBreakInfo: AdBreakInfo? = null,
                  val adVastProperties: AdVASTProperties? = null,
                  val adTitle: String? = null) : Parcelable {
    // adVastProperties and adTitle are not parceled and fall back to their defaults
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readByte() != 0.toByte(),
            parcel.readValue(Double::class.java.classLoader) as? Double,
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(AdBreakInfo::class.java.classLoader)) {
    }

    /**
     * Field order must match the read order in the Parcel constructor exactly. Adding, removing or
     * reordering one write shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adID)
        parcel.writeInt(sequence)
        parcel.writeDouble(adStartTimeOffsetMs)
        parcel.writeDouble(durationMs)
        parcel.writeDouble(remainingTimeMs)
        // Booleans travel as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte(if (isSkippable) 1 else 0)
        // writeValue tags the type, so a null skipOffsetMs round-trips as null, which writeDouble
        // could not carry.
        parcel.writeValue(skipOffsetMs)
        parcel.writeByte(if (isFiller) 1 else 0)
        parcel.writeParcelable(adBreakInfo, flags)
    }

    /**
     * 0 means no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android rebuilds instances through a static field named CREATOR, so this companion's name
     * must stay.
     */
    companion object CREATOR : Parcelable.Creator<AdInfo> {
        override fun createFromParcel(parcel: Parcel): AdInfo {
            return AdInfo(parcel)
        }

        override fun newArray(size: Int): Array<AdInfo?> {
            return arrayOfNulls(size)
        }
    }
}
