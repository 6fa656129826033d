package com.ixletor.vstb7.http

/**
 * An enumeration to dictate and control what the underlying http logger will print
 *
 * @property NONE no logging at all
 */
public enum class HttpLogLevel {
    /**
     * Declaration order fixes each ordinal, so reordering entries changes them.
     */
    NONE,
    BASIC,
    HEADERS,
    BODY
}
