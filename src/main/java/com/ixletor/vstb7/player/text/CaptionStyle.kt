/*
 * Groups caption colors, edge treatment and typeface; only foreground and background colors are
 * required, the others have defaults.
 */
package com.ixletor.vstb7.player.text

import android.graphics.Color
import android.graphics.Typeface

class CaptionStyle(
    val foregroundColor: Int,
    val backgroundColor: Int,
    val windowColor: Int = Color.TRANSPARENT,
    val edgeType: EdgeType = EdgeType.NONE,
    val edgeColor: Int = Color.WHITE,
    val typeface: Typeface? = null
)
