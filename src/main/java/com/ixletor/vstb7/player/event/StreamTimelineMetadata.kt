package com.ixletor.vstb7.player.event

/**
 * Do not implement this interface
 */
interface StreamTimelineMetadata
