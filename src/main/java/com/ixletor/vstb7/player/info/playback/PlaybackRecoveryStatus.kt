/*
 * Builds a one-line reporting string describing how a playback recovery ended. The string is
 * rebuilt on every read of reportingEventPayload from the result, the attempt counters and the
 * per-attempt durations.
 */
package com.ixletor.vstb7.player.info.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils

data class PlaybackRecoveryStatus(
    val result: Result<Error, Error>,
    val currentRetryAttempt: Int,
    val totalRetryAttempts: Int,
    val recoveryAttemptsDurationMs: List<Long>
) {
    /**
     * For example, Success with message "m", attempt 2 of 3 and durations [100, 250] gives
     * "Status: Success | Code: " plus the hexErrorCode output, then ", m | Attempts: 2/3 |
     * Duration: 350 ms".
     */
    val reportingEventPayload: String
        get() {
            val reportingEventPayload = StringBuilder()
            // Success and Failure both carry an Error, so the code and message are written in
            // either case and only the status word differs.
            when (result) {
                is Result.Success -> {
                    reportingEventPayload.append(RECOVERY_STATUS)
                    reportingEventPayload.append(RECOVERY_STATUS_SUCCESS)
                    val error = result.value
                    reportingEventPayload.append(RECOVERY_STATUS_ERROR_CODE)
                    reportingEventPayload.append(ErrorUtils.hexErrorCode(error))
                    reportingEventPayload.append(", ")
                    reportingEventPayload.append(error.errorMessage)
                }
                is Result.Failure -> {
                    reportingEventPayload.append(RECOVERY_STATUS)
                    reportingEventPayload.append(RECOVERY_STATUS_FAILURE)
                    val error = result.value
                    reportingEventPayload.append(RECOVERY_STATUS_ERROR_CODE)
                    reportingEventPayload.append(ErrorUtils.hexErrorCode(error))
                    reportingEventPayload.append(", ")
                    reportingEventPayload.append(error.errorMessage)
                }
            }

            // The duration is the sum of all recorded attempt durations, so an empty list reports
            // 0 ms.
            reportingEventPayload.append(RECOVERY_STATUS_ATTEMPTS)
                .append(currentRetryAttempt)
                .append("/")
                .append(totalRetryAttempts)
                .append(RECOVERY_STATUS_ATTEMPTS_DURATION)
                .append(recoveryAttemptsDurationMs.sum())
                .append(" ms")

            return reportingEventPayload.toString()
        }

    /**
     * Each separator carries its own spaces and pipes, so the pieces are appended without extra
     * padding.
     */
    companion object {
        private const val RECOVERY_STATUS = "Status: "
        private const val RECOVERY_STATUS_SUCCESS = "Success | "
        private const val RECOVERY_STATUS_FAILURE = "Fail | "
        private const val RECOVERY_STATUS_ATTEMPTS = " | Attempts: "
        private const val RECOVERY_STATUS_ATTEMPTS_DURATION = " | Duration: "
        private const val RECOVERY_STATUS_ERROR_CODE = "Code: "
    }

}
