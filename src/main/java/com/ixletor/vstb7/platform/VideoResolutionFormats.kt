package com.ixletor.vstb7.platform

interface VideoResolutionFormats {
    /**
     * Dimensions in physical pixels for the supported resolution.
     * */
    val pixels: DisplayPixelSize
}
