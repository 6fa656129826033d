package com.ixletor.vstb7.player.info.playback

import android.os.Parcel
import android.os.Parcelable

/**
 *
 * `StreamStartUpTimeData` object includes the time the different operations take
 * while starting a stream.
 *
 * @property  ssaiStreamUrlFetchTimeMs the duration of time taken to fetch the SSAI stream URL.
 * @property palTokenFetchTimeInMS the duration of time taken to fetch the PAL token.
 * @property preRollAdLoadTimeMs the duration of time taken to load the pre-roll ad.
 * @property licenseLoadTimeMs the duration of time taken to request the DRM license.
 *
 * @constructor Creates the start-up time data; it can be serialized and deserialized through the Parcelable protocol.
 */
data class StreamStartUpTimeData(
    val ssaiStreamUrlFetchTimeMs: Long = 0,
    val licenseLoadTimeMs: Long = 0,
    val preRollAdLoadTimeMs: Long = 0,
    val palTokenFetchTimeInMS: Long = 0
) : Parcelable {
    /**
     * Reads the four longs in constructor parameter order, which is the order writeToParcel writes
     * them (not the order the doc lists them). Changing either side alone silently swaps values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong()) {
    }

    /**
     * records the SSAI stream URL fetch duration.
     *
     * @param timeInMs time in ms that was taken to fetch the stream URL.
     */
    fun recordSSAIStreamUrlFetchTimeMs(timeInMs: Long): StreamStartUpTimeData {
        // copy returns a new instance and leaves the receiver unchanged, so callers must keep the
        // returned value.
        return copy(ssaiStreamUrlFetchTimeMs = timeInMs)
    }

    /**
     * records the DRM license request duration.
     *
     * @param timeInMs time in ms taken to request a license
     */
    fun recordLicenseLoadTimeMs(timeInMs: Long) : StreamStartUpTimeData {
        return copy(licenseLoadTimeMs = timeInMs)
    }

    /**
     * records the pre-roll ad load duration.
     *
     * @param timeInMs time in ms taken to load the pre-roll ad
     */
    fun recordPreRollAdLoadTimeMs(timeInMs: Long) : StreamStartUpTimeData {
       return copy(preRollAdLoadTimeMs = timeInMs)
    }

    /**
     * records the length of time for fetching the PAL token.
     *
     * @param timeInMs time in ms taken to fetch the PAL token
     */
    fun recordPalTokenFetchTimeInMS(timeInMs: Long) : StreamStartUpTimeData {
        return copy(palTokenFetchTimeInMS = timeInMs)
    }


    /**
     * This write order is the wire format the Parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ssaiStreamUrlFetchTimeMs)
        parcel.writeLong(licenseLoadTimeMs)
        parcel.writeLong(preRollAdLoadTimeMs)
        parcel.writeLong(palTokenFetchTimeInMS)
    }

    /**
     * Zero because only longs are written and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field Android looks up when
     * unparceling.
     */
    companion object CREATOR : Parcelable.Creator<StreamStartUpTimeData> {
        override fun createFromParcel(parcel: Parcel): StreamStartUpTimeData {
            return StreamStartUpTimeData(parcel)
        }

        override fun newArray(size: Int): Array<StreamStartUpTimeData?> {
            return arrayOfNulls(size)
        }
    }

}
