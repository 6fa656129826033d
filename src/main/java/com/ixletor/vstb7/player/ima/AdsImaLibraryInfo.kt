/*
 * IMA ads library version, exposed as a string, separate parts and one packed integer.
 */
package com.ixletor.vstb7.player.ima

import androidx.annotation.Keep

@Keep
object AdsImaLibraryInfo {
    /**
     * Version format major.minor.patch
     */
    const val VERSION = "7.1.84"
    const val MAJOR_VERSION = 7
    const val MINOR_VERSION = 1
    const val PATCH_VERSION = 84

    /**
     * Packs the parts as 7*1000000 + 1*1000 + 84 = 7001084.
     */
    const val VERSION_INT = MAJOR_VERSION * 1000000 +
            MINOR_VERSION * 1000 + PATCH_VERSION

    const val VERSION_SLASHY = "QpIma/" + VERSION
}
