/*
 * Shared default values, exposed to Java callers through the class name ImageCacheKt.
 */
@file:JvmName("ImageCacheKt")

package com.ixletor.vstb7.cache

/**
 * Default compression quality for BitmapInfo.
 */
const val DEFAULT_IMAGE_QUALITY: Int = 100

const val DEFAULT_VM_MEMORY_USAGE_FACTOR: Int = 50

const val DEFAULT_DISK_SPACE_USAGE_FACTOR: Int = 50
