package com.ixletor.vstb7.analytics.model

/**
 * Unlike MiscellaneousEvent, these constants carry no string value, so only the enum name
 * identifies them.
 */
enum class InterruptEvent {
    /**
     * Event that is fired when interrupt starts.
     */
    INTERRUPT_START,

    /**
     * Event that is fired when interrupt ends.
     */
    INTERRUPT_END
}
