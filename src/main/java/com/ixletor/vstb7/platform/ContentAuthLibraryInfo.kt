package com.ixletor.vstb7.platform

import androidx.annotation.Keep

/**
 * [ContentAuthLibraryInfo] contains static versioning information.
 */
@Keep
object ContentAuthLibraryInfo {

    /**
     * Library major version.
     */
    @JvmField
    val MAJOR_VERSION = 7;

    /**
     * Library minor version.
     */
    @JvmField
    val MINOR_VERSION = 1;

    /**
     * Library patch version.
     */
    @JvmField
    val PATCH_VERSION = 84;

    /**
     * Library version.
     */
    @JvmField
    val VERSION = "$MAJOR_VERSION.$MINOR_VERSION.$PATCH_VERSION";

    /**
     * Library version prefixed with the library name.
     */
    @JvmField
    val VERSION_SLASHY = "ContentAuth/$VERSION";

    /**
     * Library version integer. Its value is computed with the following formula:
     * (MAJOR_VERSION * 1000000) + (MINOR_VERSION * 1000) + PATCH_VERSION
     */
    @JvmField
    val VERSION_INT = (MAJOR_VERSION * 1000000) + (MINOR_VERSION * 1000) + PATCH_VERSION;
}
