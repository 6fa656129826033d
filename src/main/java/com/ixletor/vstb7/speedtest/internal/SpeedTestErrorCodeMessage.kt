package com.ixletor.vstb7.speedtest.internal

/**
 * Object to hold [SpeedTestError] specific error code messages.
 */
internal object SpeedTestErrorCodeMessage {
    /**
     * Server Failure message from the Speed Test Service.
     */
    const val SPEED_TEST_SERVER_FAILURE_MSG = "All download attempts failed."
}
