/*
 * Holds a decoder's name and CodecType and passes both through a Parcel; the Parcel constructor
 * must read fields in the order writeToParcel writes them, name then type.
 */
package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 * Decoder Information
 */
data class DecoderInfo(
    val codecName: String? = "UNKNOWN",
    val codecType: CodecType? = CodecType.UNKNOWN
) : Parcelable {
    /**
     * Nulls written come back as null here; the "UNKNOWN" defaults apply only when a caller omits
     * arguments.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(CodecType::class.java.classLoader)
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(codecName)
        parcel.writeParcelable(codecType, flags)
    }

    override fun toString(): String {
        return "DecoderInfo(codecName='$codecName', codecType=$codecType)"
    }

    companion object CREATOR : Parcelable.Creator<DecoderInfo> {
        override fun createFromParcel(parcel: Parcel): DecoderInfo = DecoderInfo(parcel)

        override fun newArray(size: Int): Array<DecoderInfo?> = arrayOfNulls(size)
    }
}
