/*
 * Supplies UNKNOWN_ID, which getTagIds substitutes for tags with null id.
 */
@file:JvmName("MetadataInformationKt")

package com.ixletor.vstb7.player.info.playback

const val UNKNOWN_ID: String = ""
