package com.ixletor.vstb7.platform

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.media.MediaCodecList
import android.view.Display
import androidx.annotation.UiThread
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.core.view.DisplayCompat

private const val BACKSLASH = "/"
private const val COMMA = ","

/**
 * Marker for a size that has not been set.
 */
const val SIZE_UNSET = -1

/**
 * Returns HD when there is no default display, and FHD when the display reports no modes.
 * Otherwise it returns the highest class found among the display's modes.
 */
fun computeDeviceMaxSupportedDisplayResolution(): DisplayResolution {
    val appContext = getApplicationContext()

    val displayManager = DisplayManagerCompat.getInstance(appContext)

    val displays = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    if(displays != null) {

        val displaySupportedModes: Array<DisplayCompat.ModeCompat> =
            DisplayCompat.getSupportedModes(appContext, displays)

        val displayResolutions =
        displaySupportedModes.mapTo(mutableListOf()) { displayMode ->

            /*
            * Each mode is normalised to landscape, so the longer side is always passed as the width.
            * */
            val displayPixelSize: DisplayPixelSize = if(displayMode.physicalHeight < displayMode.physicalWidth ) {
                //the height is less than the width, so the mode is already landscape
                DisplayPixelSize(displayMode.physicalWidth, displayMode.physicalHeight)
            } else {
                //the width is not less than the height, so swap the sides to get landscape
                DisplayPixelSize(displayMode.physicalHeight, displayMode.physicalWidth)
            }

            // Each mode always maps to exactly one class, so the list has one entry per mode.
            return@mapTo filterSupportedDisplayResolution(displayPixelSize)
        }

        return findMaxSupportedDisplayResolution(displayResolutions)
    }
    return DisplayResolution.HD
}

/**
 * Adjacent ranges share their end points, and both ends are inclusive. Testing from the highest
 * class down means a size on a boundary takes the higher class. A mode of exactly 4K size with no
 * HEVC decoder lands in the QHD range. Sizes below HD or outside every range get FHD, not HD.
 */
fun filterSupportedDisplayResolution(displayDimensions: DisplayPixelSize): DisplayResolution {
    return if (is8KSupported(displayDimensions)) {
        DisplayResolution.EIGHT_K
    } else if (is4KSupported(displayDimensions)) {
        DisplayResolution.FOUR_K
    } else if (isQHDSupported(displayDimensions)) {
        DisplayResolution.QHD
    } else if (is2KSupported(displayDimensions)) {
        DisplayResolution.TWO_K
    } else if (isFHDSupported(displayDimensions)) {
        DisplayResolution.FHD
    } else if (isHDSupported(displayDimensions)) {
        DisplayResolution.HD
    } else { DisplayResolution.FHD }
}

/**
 * Classes are checked from highest to lowest. The FHD fallback is reached only when the list is
 * empty.
 */
private fun findMaxSupportedDisplayResolution(displayResolutions: List<DisplayResolution>): DisplayResolution {

    if (displayResolutions.contains(DisplayResolution.EIGHT_K)) {
        return DisplayResolution.EIGHT_K
    } else if (displayResolutions.contains(DisplayResolution.FOUR_K)) {
        return DisplayResolution.FOUR_K
    } else if (displayResolutions.contains(DisplayResolution.QHD)) {
        return DisplayResolution.QHD
    } else if (displayResolutions.contains(DisplayResolution.TWO_K)) {
        return DisplayResolution.TWO_K
    } else if (displayResolutions.contains(DisplayResolution.FHD)) {
        return DisplayResolution.FHD
    } else if (displayResolutions.contains(DisplayResolution.HD)) {
        return DisplayResolution.HD
    }

    /*
    * If the resolutions contain none of the ones above, FHD is assumed.
    * */

    return DisplayResolution.FHD
}

fun is2KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1440pDimensions = DisplayResolution.TWO_K.pixels
    val resolution16KDuo4KDimensions = DisplayResolution.QHD.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1440pDimensions, resolution16KDuo4KDimensions)
}

fun isFHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1080pDimensions = DisplayResolution.FHD.pixels
    val resolution1440PDimensions = DisplayResolution.TWO_K.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1080pDimensions, resolution1440PDimensions)
}

fun isHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution720pDimensions = DisplayResolution.HD.pixels
    val resolution1080pDimensions = DisplayResolution.FHD.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution720pDimensions, resolution1080pDimensions)
}

fun isQHDSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution1440pDimensions = DisplayResolution.QHD.pixels
    val resolution4KDimensions = DisplayResolution.FOUR_K.pixels

    return isDisplayDimensionsInRange(displayDimensions, resolution1440pDimensions, resolution4KDimensions)
}

/**
 * Width and height are checked on their own, and both bounds are inclusive. Sizes must be
 * landscape, with width as the longer side, to match the bounds.
 */
private fun isDisplayDimensionsInRange(
    displayDimensions: DisplayPixelSize,
    lowerRange: DisplayPixelSize,
    upperRange: DisplayPixelSize
): Boolean {
    val supportedWidth = lowerRange.width..upperRange.width
    val supportedHeight = lowerRange.height..upperRange.height

    return supportedWidth.contains(displayDimensions.width) && supportedHeight.contains(displayDimensions.height)
}

fun is4KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val supportedDevicePlatform = isDisplayDimensionsInRange(
        displayDimensions,
        DisplayResolution.FOUR_K.pixels,
        DisplayResolution.EIGHT_K.pixels)

    return supportedDevicePlatform &&
            isHevcCodecSupported()
}

/**
 * 8K has no upper bound, so any larger size also counts as 8K if HEVC decoding is present.
 */
fun is8KSupported(displayDimensions: DisplayPixelSize): Boolean {
    val resolution8KDimensions = DisplayResolution.EIGHT_K.pixels
    return (displayDimensions.width >= resolution8KDimensions.width &&
            displayDimensions.height >= resolution8KDimensions.height) &&
            isHevcCodecSupported()
}

/**
 * Only decoders are counted. A new codec list is built on every call, once for each mode that
 * reaches the 4K or 8K check.
 */
fun isHevcCodecSupported(): Boolean {
    val codecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filterNot { it.isEncoder }
    return codecs.find { it.supportedTypes.contains("video/hevc") } != null
}


/**
 * The reflective lookup throws if the class or method cannot be found, or if no Application exists
 * yet.
 */
@SuppressLint("PrivateApi")
@UiThread
/**
 * Uses the private ActivityThread API to obtain the current Application
 * Context, which Displays and DisplayModes require.
 */
private fun getApplicationContext() : Context {
    val activityThreadClass = Class.forName("android.app.ActivityThread")
    val activityThread = activityThreadClass.getMethod("currentApplication").invoke(null) as Application
    return activityThread.applicationContext
}
