package com.ixletor.vstb7.platform

import com.squareup.moshi.Json

/**
 * Defines an enumeration of common display resolutions.
 * Each resolution is associated with a specific width and height in pixels and conforms to [VideoResolutionFormats].
 */
enum class DisplayResolution: VideoResolutionFormats {
    @Json(name = "HD") HD {
        // Each read of pixels builds a new DisplayPixelSize.
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(1280, 720)
    },
    @Json(name = "FHD") FHD {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(1920, 1080)
    },
    @Json(name = "2K") TWO_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(2048, 1080)
    },
    @Json(name = "QHD") QHD {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(2560, 1440)
    },
    @Json(name = "4K") FOUR_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(3840, 2160)
    },
    @Json(name = "8K") EIGHT_K {
        override val pixels: DisplayPixelSize
            get() = DisplayPixelSize(7680, 4320)
    };
}
