package com.ixletor.vstb7.heartbeat.model

/**
 * Enum class [OverflowMode] enumerates the different overflow modes.
 */
enum class OverflowMode {
  PRE_EVENT,
  EVENT,
  POST_EVENT
}
