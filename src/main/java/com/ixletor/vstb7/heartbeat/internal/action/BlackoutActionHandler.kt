/*
 * Turns a blackout decision into BlackoutMetadata and an optional Error and passes both to the
 * caller's actionFinalizer. DENY and ALLOW_WITH_UPGRADE carry the blackout URL and an error built
 * from HeartbeatErrorCodes. ALLOW carries neither a URL nor an error. The action is traced before
 * any branch runs.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.player.event.BlackoutMetadata

internal class BlackoutActionHandler {
  companion object {
    @JvmStatic
    fun handleAction(action: BlackoutAction,
                     blackoutUrl: String?,
                     logger: Logger,
                     actionFinalizer: (BlackoutMetadata, Error?) -> Unit) {
      logger.trace { "BlackoutAction: ${action.name}" }
      when (action) {
        BlackoutAction.DENY, BlackoutAction.ALLOW_WITH_UPGRADE -> {
          val error = createBlackoutError(action)
          actionFinalizer(BlackoutMetadata(blackoutAction = action, blackoutUrl = blackoutUrl) , error)
        }
        // ALLOW leaves blackoutUrl out of the metadata even when one was passed in, and reports a
        // null error.
        BlackoutAction.ALLOW -> actionFinalizer(BlackoutMetadata(blackoutAction = action), null)
      }
    }

    private fun createBlackoutError(blackoutAction: BlackoutAction): Error {
      // Bit 0x20000 is ORed onto the base code. For example, a base of 0x5 becomes 0x20005, and a
      // base that already has that bit keeps its value.
      val code = if (blackoutAction == BlackoutAction.ALLOW_WITH_UPGRADE) {
        HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorCode or 0x20000
      } else {
        HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorCode or 0x20000
      }
      return if (blackoutAction == BlackoutAction.ALLOW_WITH_UPGRADE) {
        Error(code,
              HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorMessage)
      } else {
        Error(code,
              HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorMessage)
      }
    }
  }
}
