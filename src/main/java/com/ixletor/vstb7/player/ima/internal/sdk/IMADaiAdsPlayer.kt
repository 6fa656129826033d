package com.ixletor.vstb7.player.ima.internal.sdk

const val SEEK_ADJUST_VALUE = 1000L
/**
 * ID3 frame ID for user-defined text information frames.
 */
const val TEXT_META_TAG_ID = "TXXX"
