package com.ixletor.vstb7

import androidx.annotation.Keep

/**
 * This represents build specific information about the Foundation library (SDK).
 */
@Keep
object FoundationLibraryInfo {
    /**
     * The major version number of the build.
     */
    val MAJOR_VERSION = 7

    /**
     * The minor version number of the build.
     */
    val MINOR_VERSION = 1

    /**
     * The patch version number of the build.
     */
    val PATCH_VERSION = 84

    /**
     * The full version string, e.g. "7.1.84".
     */
    val VERSION = "${MAJOR_VERSION}.${MINOR_VERSION}.${PATCH_VERSION}"

    /**
     * The full version string with a slash, e.g. "Foundation/7.1.84".
     */
    val VERSION_SLASHY = "Foundation/$VERSION"

    /**
     * An integer representation of the three-part version numbers (X.Y.Z) from the major, minor, patch versions.
     * Note: A single integer can only accurately hold the values of Minor and Patch versions between 0 and 999 inclusive.
     */
    val VERSION_INT = (THOUSAND * MAJOR_VERSION * THOUSAND) + (MINOR_VERSION * THOUSAND) + PATCH_VERSION
}
