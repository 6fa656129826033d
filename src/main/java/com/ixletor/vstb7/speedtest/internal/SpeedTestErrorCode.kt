package com.ixletor.vstb7.speedtest.internal

/**
 * Object to hold [SpeedTestError] specific error codes.
 */
internal object SpeedTestErrorCode {
    /**
     * Error code for Server Failure response from the Speed Test Service.
     */
    const val SPEED_TEST_SERVER_FAILURE_CODE = 12289
}
