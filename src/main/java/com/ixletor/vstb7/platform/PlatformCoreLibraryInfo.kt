package com.ixletor.vstb7.platform

import androidx.annotation.Keep

@Keep
object PlatformCoreLibraryInfo {

    /**
     * The semantic version name.
     */
    const val VERSION = "7.1.84"

    /**
     * The semantic version code.
     * For example, version "7.1.84" has the version code 7001084. Three digits are used for the
     * minor and patch components.
     */
    const val VERSION_INT = 7001084

    /**
     * The "slashy" version.
     * For example, "Core-7.0.7" would have the value "Core/7.0.7".
     */
    const val VERSION_SLASHY = "PlatformCore/7.1.84"

    /**
     * The minor version.
     */
    const val MINOR_VERSION = 1

    /**
     * The major version.
     */
    const val MAJOR_VERSION = 7

    /**
     * The patch version.
     */
    const val PATCH_VERSION = 84
}
