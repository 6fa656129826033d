package com.ixletor.vstb7.player.ad

import android.os.Parcel
import android.os.Parcelable

/**
 * Enumerates time positions of the ad content to be played during "pre", "mid", "post" periods.
 */
enum class AdContentTimePosition: Parcelable {
    /**
     * Apply to Ad Components playing during the "pre" period (before the content)
     *
     */
    PREROLL,

    /**
     * Apply to Ad Components playing during the "mid" period (during the content)
     *
     */
    MIDROLL,

    /**
     * Apply to Ad Components playing during the "post" period (after the content)
     *
     */
    POSTROLL,

    /**
     * Unknown
     *
     */
    UNKNOWN;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the ordinal is stored, so both sides need the same constant order.
        parcel.writeInt(ordinal)
    }

    /**
     * Create from parcel.
     *
     */
    companion object CREATOR : Parcelable.Creator<AdContentTimePosition> {
        override fun createFromParcel(parcel: Parcel): AdContentTimePosition {
            // Reads the ordinal written by writeToParcel; reordering constants changes what
            // parcelled values decode to, and an out-of-range value throws.
            return entries[parcel.readInt()]
        }

        override fun newArray(size: Int): Array<AdContentTimePosition?> {
            return arrayOfNulls(size)
        }
    }
}
