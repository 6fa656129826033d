package com.ixletor.vstb7.heartbeat.error

/**
 * The five codes run from 1025 to 1029, and each one backs exactly one enum entry. The enum's KDoc
 * promises that every errorCode is unique, so a new code must not reuse any of these values.
 */
private const val BLACKOUT_DENY_FAILURE_ERROR_CODE: Int = 1025

private const val BLACKOUT_ALLOW_UPGRADE_FAILURE_ERROR_CODE: Int = 1026

private const val ACTION_ABORT_ROAMING_ERROR_CODE: Int = 1027

private const val ACTION_ABORT_NOT_ENTITLED_ERROR_CODE: Int = 1028

/**
 * Changing any value here changes errorCode for the matching HeartbeatErrorCodes entry, and that
 * is the number callers receive.
 */
private const val ACTION_ABORT_BLACKOUT_ERROR_CODE: Int = 1029

/**
 * A enum which contains the list of error codes which can be emitted by heartbeat manager and the port.
 *
 *@property errorCode An unique error code for each exception.
 *@property errorMessage An error message which provides more details about the exception.
 *
 */

public enum class HeartbeatErrorCodes(val errorCode: Int, val errorMessage: String) {

    /**
     * Error code for ACTION DENY, the deny action occurs when the current location is blocked due to blackout.
     */
    BLACKOUT_DENY_FAILURE(BLACKOUT_DENY_FAILURE_ERROR_CODE, "Playback aborted when heartbeat signalled the blackout deny action."),

    /**
     * Error code for ACTION ALLOW - UPGRADE, signalled for a blackout where playback is allowed for upgrade.
     */
    BLACKOUT_ALLOW_UPGRADE_FAILURE(BLACKOUT_ALLOW_UPGRADE_FAILURE_ERROR_CODE, "Playback aborted when heartbeat signalled the blackout with playback allowed for upgrade action."),

    /**
     * Error code for ACTION ABORT - ROAMING. The abort action occurs when roaming pre-conditions fail.
     */
    ACTION_ABORT_ROAMING(ACTION_ABORT_ROAMING_ERROR_CODE, "Playback aborted when heartbeat signalled the roaming check precondition failure."),

    /**
     * Error code for ACTION ABORT - NOT ENTITLED. The abort action occurs when entitlement pre-conditions fail.
     */
    ACTION_ABORT_NOT_ENTITLED(ACTION_ABORT_NOT_ENTITLED_ERROR_CODE, "Playback aborted when heartbeat signalled the entitlement check precondition failure."),

    /**
     * Error code for ACTION ABORT - BLACKOUT. The abort action occurs when blackout pre-conditions fail.
     */
    ACTION_ABORT_BLACKOUT(ACTION_ABORT_BLACKOUT_ERROR_CODE, "Playback aborted when heartbeat signalled the blackout.")
}
