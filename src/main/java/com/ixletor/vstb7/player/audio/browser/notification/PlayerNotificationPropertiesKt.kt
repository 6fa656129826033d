/*
 * Reads and writes a Boolean on a Parcel, natively from API 29 up and as a string below it, so
 * writer and reader must run on the same API level.
 */
@file:JvmName("PlayerNotificationPropertiesKt")

package com.ixletor.vstb7.player.audio.browser.notification

import android.os.Build
import android.os.Parcel
import androidx.media3.common.util.UnstableApi

/**
 * @hide
 * */
@UnstableApi
internal fun Parcel.maybeReadBooleanAsString(): Boolean {
    // Below API 29, toBoolean gives true only for "true" in any case, so a null or any other
    // string reads as false.
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) readBoolean() else readString().toBoolean()
}

/**
 * @hide
 * */
@UnstableApi
internal fun Parcel.maybeWriteBooleanAsString(value: Boolean, substituteValue: String) {
    // Below API 29 only substituteValue is written and value is ignored.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) writeBoolean(value)
    else writeString(substituteValue)
}
