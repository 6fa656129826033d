package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * The duration of media that is currently buffered.
 *
 * @property startTime An approximate start media time of the buffered range.
 * @property duration An approximate range of media time from the start time that is currently buffered.
 */
data class BufferedRange(
    val startTime: Long = -1,
    val duration: Long = -1,
) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, startTime then duration, so
     * the two must change together.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readLong())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime)
        parcel.writeLong(duration)
    }

    companion object CREATOR : Parcelable.Creator<BufferedRange> {
        override fun createFromParcel(parcel: Parcel): BufferedRange = BufferedRange(parcel)

        override fun newArray(size: Int): Array<BufferedRange?> = arrayOfNulls(size)
    }
}
