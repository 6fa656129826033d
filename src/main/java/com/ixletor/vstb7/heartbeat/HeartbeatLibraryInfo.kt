package com.ixletor.vstb7.heartbeat

import androidx.annotation.Keep

/**
 * Contains general information about the library.
 */
@Keep
object HeartbeatLibraryInfo {

  /**
   * Current version, as a string, of the SDK.
   */
  const val VERSION = "7.1.84"

  /**
   * Current major version, as an integer, of the SDK.
   *
   * Major version numbers greater than 7 will imply a backward incompatible
   * version of the SDK.  Incrementing the major version number will
   * reset the minor and patch versions.
   */
  const val MAJOR_VERSION = 7

  /**
   * Current minor version, as an integer, of the SDK.
   *
   * Minor version numbers, greater than 0, will imply that the current
   * version of the SDK contains updates but that is backward compatible with
   * its former minor version numbers. Incrementing the minor version number
   * will reset the patch version.
   */
  const val MINOR_VERSION = 1

  /**
   * Current patch version, as an integer, of the SDK.
   *
   * Patch version numbers, greater than 0, will imply that the current
   * version of the SDK is backward compatible with its former patch version
   * numbers.
   */
  const val PATCH_VERSION = 84

  /**
   * Current version, as an integer, of the SDK
   */
  const val VERSION_INT = MAJOR_VERSION * 1000000 + MINOR_VERSION * 1000 + PATCH_VERSION

  /**
   * Current slashy version of the SDK.
   */
  const val VERSION_SLASHY = "Heartbeat/${VERSION}"
}
