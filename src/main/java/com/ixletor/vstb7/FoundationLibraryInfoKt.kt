/*
 * Multiplier that packs the version into FoundationLibraryInfo.VERSION_INT, so 7.1.84 gives
 * 7001084.
 */
@file:JvmName("FoundationLibraryInfoKt")

package com.ixletor.vstb7

const val THOUSAND: Int = 1000
