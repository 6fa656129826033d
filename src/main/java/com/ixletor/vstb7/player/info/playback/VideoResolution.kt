package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * `VideoResolution` class provides the information about the video resolution.
 *
 * @property width video width(pixel) of the selected rendition. By default, it is 0.
 * @property height video height(pixel) of the selected rendition. By default, it is 0.
 *
 *
 * @constructor Creates video resolution information with the given width and height
 */
data class VideoResolution(
    val width: Int = 0,
    val height: Int = 0
) : Parcelable {

    /**
     * Reads width then height, matching writeToParcel. Both sides must change together.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds the static CREATOR field when rebuilding instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<VideoResolution> {
        override fun createFromParcel(parcel: Parcel): VideoResolution {
            return VideoResolution(parcel)
        }

        override fun newArray(size: Int): Array<VideoResolution?> {
            return arrayOfNulls(size)
        }
    }
}
