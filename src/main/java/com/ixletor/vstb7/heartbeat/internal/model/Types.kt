/*
 * Defines the two string labels that tell regular events from overflow events.
 */
package com.ixletor.vstb7.heartbeat.internal.model

internal const val REGULAR_EVENT = "regular"
internal const val OVERFLOW_EVENT = "overflow"
