package com.ixletor.vstb7.player.model

/**
 * Equals Long.MIN_VALUE + 1, one above TIME_END_OF_SOURCE (Long.MIN_VALUE). The two sentinels stay
 * distinct and both sort below any real time.
 */
const val TIME_UNSET = -9223372036854775807L
const val TIME_END_OF_SOURCE = Long.MIN_VALUE
const val INDEX_UNSET = -1
const val POSITION_UNSET = -1
const val LENGTH_UNSET = -1
const val RATIO_UNSET = -1f
const val PERCENTAGE_UNSET = -1

const val EMPTY_TEXT = ""
const val UNKNOWN = "UNKNOWN"
const val UNKNOWN_DOUBLE_VAL = -1.0
const val UNKNOWN_FLOAT_VAL = -1.0f
const val UNKNOWN_LONG_VAL = -1L
const val UNKNOWN_INT_VAL = -1

const val DEFAULT_DOUBLE_VAL = 0.0
const val DEFAULT_FLOAT_VAL = 0.0f
const val DEFAULT_INT_VAL = 0
const val DEFAULT_LONG_VAL = 0L
const val DEFAULT_BOOL_VAL = false

const val DEFAULT_MONITORING_TIME_INTERVAL_MS = 10000
const val DEFAULT_LIVE_EDGE_POSITION_THRESHOLD = 20
const val DEFAULT_CURRENT_WINDOW_BUFFERED_POSITION_THRESHOLD = 40
