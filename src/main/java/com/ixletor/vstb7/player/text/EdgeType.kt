/*
 * Lists the edge treatments a CaptionStyle can apply to caption text.
 */
package com.ixletor.vstb7.player.text

enum class EdgeType {
    NONE, OUTLINE, DROP_SHADOW, RAISED, DEPRESSED
}
