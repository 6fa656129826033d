package com.ixletor.vstb7.platform.model

/**
 * Internal, so visible only within this module. Its value is 1.
 */
internal const val DEFAULT_DRM_LICENSE_RETRY = 1
