package com.ixletor.vstb7.speedtest.internal

/**
 * Represents domain-specific errors that can occur during a Speed Test operation.
 * Each error contains an [errorCode] and a human-readable [errorMessage].
 */
sealed class SpeedTestError(
    val errorCode: Int,
    val errorMessage: String
) : Exception(errorMessage) {

    /**
     * Exception for when all download attempts fail during a speed test.
     */
    object AllTransfersFailed : SpeedTestError(
        143361,
        SpeedTestErrorCodeMessage.SPEED_TEST_SERVER_FAILURE_MSG
    ) {

        /**
         * Without this override, the object's default toString gives no message or code, so this
         * shows both for logging.
         */
        override fun toString(): String {
            return "SpeedTestError: $errorMessage (Code: $errorCode)"
        }
    }
}
