/*
 * Holds the analytics library's version numbers and the strings derived from them; @Keep keeps the
 * object from being removed by code shrinking.
 */
package com.ixletor.vstb7.analytics

import androidx.annotation.Keep

@Keep
object AnalyticsLibraryInfo {
    private const val LIBRARY_NAME = "FLAnalyticsLibrary"
    public const val MAJOR_VERSION = 7
    public const val MINOR_VERSION = 1
    public const val PATCH_VERSION = 84
    public const val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION"
    /**
     * Packs the version as major*1000000 + minor*1000 + patch, so 7.1.84 gives 7001084.
     */
    public const val VERSION_INT = PATCH_VERSION + MINOR_VERSION*1000 + MAJOR_VERSION*1000000
    public const val VERSION_SLASHY = "$LIBRARY_NAME/$VERSION"
}
