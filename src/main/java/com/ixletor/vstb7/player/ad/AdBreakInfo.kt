package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.JsonClass

/**
 * Wrapper class for information about ad breaks.
 *
 * @property adBreakID Unique identifier of the ad break.
 * @property contentTimePosition Position in the content where the ad break occurs.
 * @property adSequencePosition Sequence position of the ad within the ad break.
 * @property adBreakStartTimeOffsetMs Break start time offset in milliseconds.
 * @property remainingTimeMs Remaining time of the ad break in milliseconds.
 * @property durationMs Duration of the ad break in milliseconds.
 * @property totalAds Total number of ads in the ad break.
 * @property adBreakIndex Index of the ad break within the entire content.
 */
@JsonClass(generateAdapter = true)
public data class AdBreakInfo(
    val adBreakID: String,
    val contentTimePosition: AdContentTimePosition,
    val adSequencePosition: Int,
    val adBreakStartTimeOffsetMs: Double = -1.0,
    val remainingTimeMs: Double = -1.0,
    val durationMs: Double = -1.0,
    val totalAds: Int,
    val adBreakIndex: Int = Int.MIN_VALUE
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them: string, nested parcelable, int,
     * three doubles, two ints. Changing either side alone shifts every later field.
     */
    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readParcelable(AdContentTimePosition::class.java.classLoader)!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * No file descriptors are held, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Default values such as -1.0 and Int.MIN_VALUE are written as they are, so they survive a
     * round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adBreakID)
        parcel.writeParcelable(contentTimePosition, flags)
        parcel.writeInt(adSequencePosition)
        parcel.writeDouble(adBreakStartTimeOffsetMs)
        parcel.writeDouble(remainingTimeMs)
        parcel.writeDouble(durationMs)
        parcel.writeInt(totalAds)
        parcel.writeInt(adBreakIndex)
    }

    /**
     * Named CREATOR so Android finds the static CREATOR field it needs to rebuild this class from
     * a parcel.
     */
    companion object CREATOR : Parcelable.Creator<AdBreakInfo> {
        override fun createFromParcel(parcel: Parcel): AdBreakInfo {
            return AdBreakInfo(parcel)
        }

        override fun newArray(size: Int): Array<AdBreakInfo?> {
            return arrayOfNulls(size)
        }
    }
}
