/*
 * Gathers static entry points for building players, callable from Java through JvmStatic: a fresh
 * PlayerBuilder, a Player wrapped as a ComposablePlayer, and the default DRM delegate.
 */
package com.ixletor.vstb7.platform.player

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.player.internal.defaultPlatformPlayerLogger
import com.ixletor.vstb7.platform.player.internal.drm.DefaultDRMDelegate
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.drm.DRMDelegate

class PlatformPlayer {
    companion object {
        @JvmStatic
        fun createPlayerBuilder(): PlayerBuilder {
            return PlayerBuilder()
        }

        @JvmStatic
        fun composablePlayer(player: Player): ComposablePlayer {
            return composablePlayerWith(player)
        }

        /**
         * The authorizer and refresh asset default to null, and the logger defaults to the lazily
         * built platform logger. All three are passed to DefaultDRMDelegate in that order.
         */
        @JvmStatic
        fun defaultDRMDelegate(
            logger: Logger = defaultPlatformPlayerLogger,
            contentAuthorizer: ContentAuthorizer? = null,
            licenseRefreshAsset: LicenseRefreshAsset? = null
        ): DRMDelegate {
            return DefaultDRMDelegate(logger, contentAuthorizer, licenseRefreshAsset)
        }
    }
}
