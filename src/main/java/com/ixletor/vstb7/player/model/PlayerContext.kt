/*
 * Defines three player contexts, MAIN, AD and PROMO, with no behaviour attached.
 */
package com.ixletor.vstb7.player.model

enum class PlayerContext {
    MAIN,
    AD,
    PROMO
}
