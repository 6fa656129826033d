/*
 * Divisor that turns millisecond epoch times into the seconds stored in claims.
 */
package com.ixletor.vstb7.jwt

const val MILLISECONDS_TO_SECONDS_FACTOR = 1000
