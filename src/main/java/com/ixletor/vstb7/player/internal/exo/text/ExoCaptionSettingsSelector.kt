/*
 * Adapts the player's caption settings onto a media3 SubtitleView, converting between its own
 * CaptionStyle and EdgeType and CaptionStyleCompat. Each setter records the choice in fields and
 * also applies it at once if a view is attached; setSubtitleView later replays the recorded style
 * and text size onto a newly attached view. Text size has three exclusive modes: user default,
 * fractional or fixed. The view is held weakly, so after it is collected the setters only update
 * fields. The bottom margin is not recorded, so it reaches only a view attached when it is set.
 */
package com.ixletor.vstb7.player.internal.exo.text

import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.player.text.CaptionStyle
import com.ixletor.vstb7.player.text.EdgeType
import java.lang.ref.WeakReference

/**
 * Turns the margin percentage into a padding fraction, e.g. 45 becomes 0.45.
 */
private const val BOTTOM_PADDING_DIVIDER: Int = 100
private const val SUBTITLE_BOTTOM_MARGIN_MIN_VALUE = 0
/**
 * Caps the padding fraction at 0.9 of the view height.
 */
private const val SUBTITLE_BOTTOM_MARGIN_MAX_VALUE = 90

@UnstableApi
internal class ExoCaptionSettingsSelector : CaptionSettingsSelector {

    /**
     * At most one of these two pairs is non-null, because each text size setter clears the other.
     */
    private var absoluteTextSizePair: Pair<Int, Float>? = null
    private var fractionalTextSizePair: Pair<Float, Boolean>? = null

    /*
     * Subtitle view of the exo player, held weakly.
     * Until it is set, any of the configurations the user has opted for are kept in fields and all of them
     * are applied once the SubtitleView instance is received.
     */
    private var weakSubtitleView: WeakReference<SubtitleView?> = WeakReference(null)
    /**
     * While true, this wins over any stored pair when the size is replayed.
     */
    private var didUserOptDefaultTextSize: Boolean
    private var didUserOptDefaultTextStyle: Boolean = true
    /**
     * Only read once the default style flag has been cleared by setStyle.
     */
    private var userCaptionStyle: CaptionStyle = CaptionStyleCompat.DEFAULT.toAdaptedCaptionStyle()

    init {
        didUserOptDefaultTextSize = true
    }

    /**
     * Does nothing when no view is attached or it has been collected.
     */
    private fun configureStylesToView() {
        val subtitleView = getSubtitleView() ?: return
        if (didUserOptDefaultTextStyle) {
            subtitleView.setUserDefaultStyle()
        } else {
            subtitleView.setStyle(userCaptionStyle.toExoCaptionStyle())
        }
    }

    private fun configureTextSizeToView() {
        // Copied into locals so the null checks smart-cast on these mutable properties.
        val fractionalTextSizePair = fractionalTextSizePair
        val absoluteTextSizePair = absoluteTextSizePair
        getSubtitleView()?.let { subtitleView ->
            when {
                didUserOptDefaultTextSize -> subtitleView.setUserDefaultTextSize()
                fractionalTextSizePair != null -> subtitleView.setFractionalTextSize(fractionalTextSizePair.first, fractionalTextSizePair.second)
                absoluteTextSizePair != null -> subtitleView.setFixedTextSize(absoluteTextSizePair.first, absoluteTextSizePair.second)
            }
        }
    }

    private fun getSubtitleView() = weakSubtitleView.get()

    private fun CaptionStyleCompat.toAdaptedCaptionStyle() = CaptionStyle(
        foregroundColor,
        backgroundColor,
        windowColor,
        edgeType.toAdaptedEdgeType(),
        edgeColor,
        typeface
    )

    /**
     * Throws for any value other than the five CaptionStyleCompat edge constants.
     */
    private fun Int.toAdaptedEdgeType() = when (this) {
        CaptionStyleCompat.EDGE_TYPE_NONE -> EdgeType.NONE
        CaptionStyleCompat.EDGE_TYPE_OUTLINE -> EdgeType.OUTLINE
        CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW -> EdgeType.DROP_SHADOW
        CaptionStyleCompat.EDGE_TYPE_RAISED -> EdgeType.RAISED
        CaptionStyleCompat.EDGE_TYPE_DEPRESSED -> EdgeType.DEPRESSED
        else -> throw IllegalArgumentException("Invalid Edge Type passed")
    }

    private fun CaptionStyle.toExoCaptionStyle() = CaptionStyleCompat(
        foregroundColor,
        backgroundColor,
        windowColor,
        edgeType.toExoEdgeType(),
        edgeColor,
        typeface
    )

    private fun EdgeType.toExoEdgeType() = when (this) {
        EdgeType.NONE -> CaptionStyleCompat.EDGE_TYPE_NONE
        EdgeType.OUTLINE -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
        EdgeType.DROP_SHADOW -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        EdgeType.RAISED -> CaptionStyleCompat.EDGE_TYPE_RAISED
        EdgeType.DEPRESSED -> CaptionStyleCompat.EDGE_TYPE_DEPRESSED
    }

    /**
     * Clearing the fractional pair and the default flag makes a later replay pick this fixed size.
     */
    override fun setFixedTextSize(unit: Int, size: Float) {
        fractionalTextSizePair = null
        didUserOptDefaultTextSize = false
        absoluteTextSizePair = unit to size
        getSubtitleView()?.setFixedTextSize(unit, size)
    }

    override fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean) {
        fractionalTextSizePair = fractionOfHeight to ignorePadding
        absoluteTextSizePair = null
        didUserOptDefaultTextSize = false
        getSubtitleView()?.setFractionalTextSize(fractionOfHeight, ignorePadding)
    }

    override fun setStyle(captionStyle: CaptionStyle) {
        didUserOptDefaultTextStyle = false
        userCaptionStyle = captionStyle
        getSubtitleView()?.setStyle(captionStyle.toExoCaptionStyle())

    }

    /**
     * Clamps to 0..90: -5 gives 0, 120 gives 90, 45 stays 45.
     */
    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
        val subtitleBottomMargin =
            when (subtitleBottomMarginPosition) {
                in SUBTITLE_BOTTOM_MARGIN_MIN_VALUE until SUBTITLE_BOTTOM_MARGIN_MAX_VALUE -> subtitleBottomMarginPosition

                // Listed apart because the range above uses until, which leaves out 90 itself.
                SUBTITLE_BOTTOM_MARGIN_MAX_VALUE -> subtitleBottomMarginPosition

                in Int.MIN_VALUE until SUBTITLE_BOTTOM_MARGIN_MIN_VALUE -> SUBTITLE_BOTTOM_MARGIN_MIN_VALUE

                else -> SUBTITLE_BOTTOM_MARGIN_MAX_VALUE
            }
        val bottomPaddingFraction = subtitleBottomMargin.toFloat() / BOTTOM_PADDING_DIVIDER
        getSubtitleView()?.setBottomPaddingFraction(bottomPaddingFraction)
    }

    /**
     * Replays the style and then the text size, each read from the fields set by earlier calls.
     */
    fun setSubtitleView(subtitleView: SubtitleView) {
        weakSubtitleView = WeakReference(subtitleView)
        configureStylesToView()
        configureTextSizeToView()
    }

    /**
     * The stored custom style is kept, so only another setStyle call leaves the default style
     * again.
     */
    override fun setUserDefaultStyle() {
        didUserOptDefaultTextStyle = true
        getSubtitleView()?.setUserDefaultStyle()
    }

    /**
     * Stored size pairs are not cleared, but this flag takes priority until a size setter resets
     * it.
     */
    override fun setUserDefaultTextSize() {
        didUserOptDefaultTextSize = true
        getSubtitleView()?.setUserDefaultTextSize()
    }

}
