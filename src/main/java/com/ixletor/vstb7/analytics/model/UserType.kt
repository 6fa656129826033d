/*
 * Fixed user categories, each with the string label held in type.
 */
package com.ixletor.vstb7.analytics.model

enum class UserType(val type: String) {
    ANONYMOUS("anonymous"),
    REGISTERED("registered"),
    SUBSCRIBED("subscribed"),
    FREE_TRAIL("free trail")
}
