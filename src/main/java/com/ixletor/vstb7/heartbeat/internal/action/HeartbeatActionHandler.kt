/*
 * Maps heartbeat actions to errors. Only ABORT_ROAMING, ABORT_NOT_ENTITLED and ABORT_BLACKOUT
 * build an Error and call actionFinalizer with it. Every other action is only traced, and the
 * finalizer is not called. Each error code is the matching HeartbeatErrorCodes value with bit
 * 0x20000 set, paired with that entry's message.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.heartbeat.model.HeartbeatAction
import com.ixletor.vstb7.logging.Logger

internal class HeartbeatActionHandler {

  companion object {
    @JvmStatic
    fun handleAction(action: HeartbeatAction,
                     logger: Logger,
                     actionFinalizer: (Error) -> Unit) {
      logger.trace { "HeartbeatAction: ${action.name}" }
      when (action) {
        HeartbeatAction.ABORT_ROAMING,
        HeartbeatAction.ABORT_NOT_ENTITLED,
        HeartbeatAction.ABORT_BLACKOUT -> {
          val error = createHeartbeatActionError(action)
          actionFinalizer(error)
        }
        else -> Unit
      }
    }

    private fun createHeartbeatActionError(heartbeatAction: HeartbeatAction): Error {
      return when (heartbeatAction) {
        // As in BlackoutActionHandler, 0x20000 is ORed onto the base code. A base of 0x3 gives
        // 0x20003.
        HeartbeatAction.ABORT_ROAMING ->
          Error(errorCode = HeartbeatErrorCodes.ACTION_ABORT_ROAMING.errorCode or 0x20000,
                errorMessage = HeartbeatErrorCodes.ACTION_ABORT_ROAMING.errorMessage)
        HeartbeatAction.ABORT_NOT_ENTITLED ->
          Error(errorCode = HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED.errorCode or 0x20000,
                errorMessage = HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED.errorMessage)
        HeartbeatAction.ABORT_BLACKOUT ->
          Error(errorCode = HeartbeatErrorCodes.ACTION_ABORT_BLACKOUT.errorCode or 0x20000,
                errorMessage = HeartbeatErrorCodes.ACTION_ABORT_BLACKOUT.errorMessage)
        else -> Error(-1)
      }
    }
  }
}
