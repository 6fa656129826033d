@file:JvmName("_PlatformConstants")

package com.ixletor.vstb7.platform

/**
 * A constant that defines the base-package-name of all classes contained within
 * the Platform Core module.
 */
const val PLATFORM_DOMAIN = "com.ixletor.vstb7"
