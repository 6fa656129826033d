// Stand-in for the NPAW ad adapter (not served): subclasses describe the ad through the getters; each
// fire* hands its event, with what the getters say at that moment, to the video adapter.
package com.npaw.analytics.video.ads

import com.npaw.analytics.video.VideoAdapter

abstract class AdAdapter<T>(val player: T) {
    enum class AdPosition { PRE, MID, POST, UNKNOWN }

    enum class InsertionType(val value: String) { CLIENT_SIDE("csai"), SERVER_SIDE("ssai") }

    var videoAdapter: VideoAdapter? = null

    open fun getBreaksTime(): List<*>? = null
    open fun getDuration(): Double? = null
    open fun getExpectedAds(): Int? = null
    open fun getExpectedBreaks(): Int? = null
    open fun getExpectedPattern(): Map<String, List<Int>>? = null
    open fun getGivenAds(): Int? = null
    open fun getGivenBreaks(): Int? = null
    open fun getIsAdSkippable(): Boolean? = null
    open fun getPlayerName(): String? = null
    open fun getPlayerVersion(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getPosition(): AdPosition = AdPosition.UNKNOWN
    open fun getResource(): String? = null
    open fun getTitle(): String? = null
    open fun getAdCampaign(): String? = null
    open fun getAdCreativeId(): String? = null
    open fun getAdInsertionType(): String? = null
    open fun getAdProvider(): String? = null

    fun fireAdInit() = fire("adInit", "expectedBreaks" to "${getExpectedBreaks()}", "breaksTime" to "${getBreaksTime()}",
        "expectedPattern" to "${getExpectedPattern()}", "insertionType" to getAdInsertionType())
    fun fireAdBreakStart() = fire("adBreakStart", "position" to "${getPosition()}", "expectedAds" to "${getExpectedAds()}",
        "givenAds" to "${getGivenAds()}")
    fun fireAdBreakStop() = fire("adBreakStop", "position" to "${getPosition()}", "expectedAds" to "${getExpectedAds()}",
        "givenAds" to "${getGivenAds()}")
    fun fireStart() = fire("adStart", "title" to getTitle(), "duration" to "${getDuration()}", "resource" to getResource(),
        "position" to "${getPosition()}", "skippable" to "${getIsAdSkippable()}", "campaign" to getAdCampaign(),
        "creativeId" to getAdCreativeId(), "provider" to getAdProvider(), "player" to "${getPlayerName()} ${getPlayerVersion()}")
    fun fireJoin() = fire("adJoin")
    fun fireStop() = fire("adStop", "playhead" to "${getPlayhead()}")
    fun firePause() = fire("adPause")
    fun fireResume() = fire("adResume")
    fun fireSkip() = fire("adSkip", "playhead" to "${getPlayhead()}")
    fun fireClick(url: String? = null) = fire("adClick", "url" to url)
    fun fireQuartile(quartile: Int) = fire("adQuartile", "quartile" to "$quartile")
    fun fireError(code: String?, message: String?, metadata: String?) =
        fire("adError", "errorCode" to code, "msg" to message, "errorMetadata" to metadata)
    fun fireFatalError(code: String?, message: String?, metadata: String?, exception: Throwable?) =
        fire("adError", "errorCode" to code, "msg" to message, "errorMetadata" to metadata, "fatal" to "$exception")

    private fun fire(name: String, vararg params: Pair<String, String?>) {
        videoAdapter?.fireEvent(name, mapOf(*params))
    }
}
