package com.ixletor.vstb7.util

/**
 * Builder class to create [VASTCompanion] instances.
 *
 */
class VASTCompanionBuilder() {

    /**
     * Both sizes stay 0 until their setter is called, and build passes 0 on unchanged.
     */
    private var companionWidth: Int = 0
    private var companionHeight: Int = 0

    /**
     * Setters accept only non-null strings, so once a field is set, this builder cannot reset it
     * to null.
     */
    private var companionResourceURI: String? = null

    private var companionAPIFramework: String? = null

    private var companionClickThroughURL: String? = null

    private var companionClickTrackingURL: String? = null

    private var companionAltText: String? = null

    /**
     * Sets the companion API framework.
     *
     * @param companionAPIFramework The companion API framework.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionAPIFramework(companionAPIFramework: String): VASTCompanionBuilder =
        apply { this.companionAPIFramework = companionAPIFramework }

    /**
     * Sets the companion alt text.
     *
     * @param companionAltText The companion alt text.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionAltText(companionAltText: String): VASTCompanionBuilder =
        apply { this.companionAltText = companionAltText }

    /**
     * Sets the companion click through URL.
     *
     * @param companionClickThroughURL The companion click through URL.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionClickThroughURL(companionClickThroughURL: String): VASTCompanionBuilder =
        apply { this.companionClickThroughURL = companionClickThroughURL }

    /**
     * Sets the companion click tracking URL.
     *
     * @param companionClickTrackingURL The companion click tracking URL.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionClickTrackingURL(companionClickTrackingURL: String): VASTCompanionBuilder =
        apply { this.companionClickTrackingURL = companionClickTrackingURL }

    /**
     * Sets the companion height.
     *
     * @param companionHeight The companion height.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionHeight(companionHeight: Int): VASTCompanionBuilder =
        apply { this.companionHeight = companionHeight }

    /**
     * Sets the companion resource URI.
     *
     * @param companionResourceURI The companion resource URI.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionResourceURI(companionResourceURI: String): VASTCompanionBuilder =
        apply { this.companionResourceURI = companionResourceURI }

    /**
     * Sets the companion width.
     *
     * @param companionWidth The companion width.
     * @return This [VASTCompanionBuilder] instance.
     */
    fun companionWidth(companionWidth: Int): VASTCompanionBuilder =
        apply { this.companionWidth = companionWidth }

    /**
     * Creates an instance of the [VASTCompanion].
     */
    fun build(): VASTCompanion {
        // Reads the fields when called, so one builder can produce several instances, and setters
        // called later do not change instances already built. Nothing is validated: unset sizes
        // arrive as 0 and unset strings as null.
        return VASTCompanion(
            companionWidth = companionWidth,
            companionHeight = companionHeight,
            companionResourceURI = companionResourceURI,
            companionAltText = companionAltText,
            companionClickThroughURL = companionClickThroughURL,
            companionClickTrackingURL = companionClickTrackingURL,
            companionAPIFramework = companionAPIFramework
        )
    }
}
