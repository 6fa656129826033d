/*
 * Three blackout outcomes carried in BlackoutMetadata alongside an optional URL.
 */
package com.ixletor.vstb7.player.event

enum class BlackoutAction {
    ALLOW,
    DENY,
    ALLOW_WITH_UPGRADE
}
