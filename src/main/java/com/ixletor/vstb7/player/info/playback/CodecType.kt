/*
 * Names whether a decoder is software, hardware or unknown, and sends the value through a Parcel
 * as a single int that CREATOR turns back into a constant.
 */
package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * Codec type
 *
 */
enum class CodecType : Parcelable {
    /**
     * Codec Type Software
     *
     */
    SOFTWARE,

    /**
     * Codec Type Hardware
     *
     */
    HARDWARE,

    /**
     * Codec Type UNKNOWN
     *
     */
    UNKNOWN;

    override fun describeContents(): Int = 0

    // Parcelled by ordinal.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ordinal)
    }

    companion object CREATOR : Parcelable.Creator<CodecType> {
        /**
         * An int outside 0..2, such as 3, makes entries throw.
         */
        override fun createFromParcel(parcel: Parcel): CodecType = entries[parcel.readInt()]

        override fun newArray(size: Int): Array<CodecType?> = arrayOfNulls(size)
    }
}
