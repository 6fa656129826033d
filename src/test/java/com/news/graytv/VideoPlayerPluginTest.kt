/*
 * Drives the flutter_video_player channel end to end under Robolectric, checking each reply, then
 * the ExoPlayer held in NativeVideoPlayerState, the native-to-Dart events and the screens that
 * DartSide reports. A call goes through DartSide.call and comes back as text, either "success
 * <result>" or "error <code>: <message>". Waits use dart.until, which returns whether its
 * condition came true, and dart.idle, which lets app time pass. Each test gets a fresh
 * PlatformServer and DartSide from the field initializers, because JUnit builds a new instance per
 * test, and close() tears both down afterwards.
 */
package com.news.graytv

import android.app.PictureInPictureParams
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import platformserver.PlatformServer
import java.util.concurrent.CopyOnWriteArrayList

/** The flutter_video_player channel, through VideoPlayerPlugin as MainActivity registers it, on media from the platform server. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerPluginTest {
    /**
     * The server starts during construction so that base, and the clip URL built from it, are
     * ready before any test runs.
     */
    private val server = PlatformServer()
    private val base = server.start()
    /**
     * Copy-on-write lists let the checks iterate the lists while callbacks keep adding entries,
     * without a ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val screens = CopyOnWriteArrayList<String>()
    /**
     * The first callback gets screen reports such as "started FullScreenVideoActivity {...}". The
     * second gets native-to-Dart calls with the channel prefix dropped, so
     * "flutter_video_player.onVideoStart {...}" is stored as "onVideoStart {...}".
     */
    private val dart = DartSide({ screens += it }) { events += it.removePrefix("flutter_video_player.") }
    private val clip = "$base/media/news-clip-1/master.m3u8"

    @After
    fun close() {
        dart.close()
        server.stop()
    }

    private fun video(method: String, arguments: Map<String, Any?>? = null) = dart.call("flutter_video_player", method, arguments)

    /**
     * The trailing space makes this match the exact event name, so "onAdStarted" does not match
     * some longer name that begins with it.
     */
    private fun heard(event: String) = dart.until { events.any { it.startsWith("$event ") } }

    /**
     * Each !! throws, failing the test, if the id has no state or the state has no player yet.
     */
    private fun exoPlayer(playerId: String): ExoPlayer = NativeVideoPlayerState.getPlayerState(playerId)!!.player!!

    /**
     * The QuickPlay endpoints all point at the platform server. The second part of qpatToken,
     * user-1, is the key under which the server later records the device-1 stream.
     */
    private fun configureQuickplay() = video("configureQuickplay", mapOf("quickplayConfig" to mapOf(
        "clientId" to "graytv-android", "clientSecret" to "graytv-android-secret", "xClientId" to "graytv-x-client",
        "qpatToken" to "graytv-user-token, user-1", "deviceId" to "device-1", "xPropertyId" to "gray",
        "newRelicAppToken" to "nr-token", "newRelicPrimaryEventType" to "VideoEvent", "station" to "WXYZ", "property" to "gray",
        "platformAuthEndPoint" to "$base/oauth2/token", "contentAuthEndPoint" to base,
        "deviceRegistrationEndPoint" to base, "heartBeatEndPoint" to base, "streamConcurrencyEndPoint" to base)))

    /**
     * QuickPlay playback passes an empty streamUrl and a contentId instead, so the stream URL
     * comes from the server's authorization.
     */
    private fun startQuickPlayClip(playerId: String) {
        assertEquals("success true", configureQuickplay())
        assertEquals("success true", video("initialize", mapOf("playerId" to playerId)))
        assertEquals("success true", video("play", mapOf("playerId" to playerId, "streamUrl" to "", "useQuickPlay" to true,
            "contentId" to "news-clip-1", "catalogType" to "episode", "videoType" to "VOD", "autoPlay" to true)))
        // The ?. chain means a missing state or player keeps the wait going instead of throwing.
        assertTrue(dart.until { NativeVideoPlayerState.getPlayerState(playerId)?.player?.isPlaying == true })
    }

    /**
     * The extra pairs are added last with +, so a pair such as "autoPlay" to false replaces the
     * default value of true.
     */
    private fun startClip(playerId: String, vararg more: Pair<String, Any?>) {
        assertEquals("success true", video("initialize", mapOf("playerId" to playerId)))
        assertEquals("success true", video("play", mapOf("playerId" to playerId, "streamUrl" to clip, "autoPlay" to true) + more))
    }

    @Test
    fun playsAStreamInlineAndControlsIt() {
        startClip("p1", "contentName" to "Weather update")
        assertTrue(heard("onVideoStart"))
        assertTrue(events.any { it == "onPlayingChanged {playerId=p1, isPlaying=true}" })

        // Seeking while paused and then playing again must keep the new position, which the check
        // of currentPosition >= 8000 below confirms.
        assertEquals("success true", video("pause", mapOf("playerId" to "p1")))
        assertFalse(exoPlayer("p1").playWhenReady)
        assertEquals("success true", video("seekTo", mapOf("playerId" to "p1", "position" to 8000)))
        assertEquals("success true", video("setVolume", mapOf("playerId" to "p1", "volume" to 0.5)))
        assertEquals("success true", video("play", mapOf("playerId" to "p1")))
        assertTrue(exoPlayer("p1").playWhenReady)
        assertTrue(exoPlayer("p1").currentPosition >= 8000)
        assertEquals(0.5f, exoPlayer("p1").volume)
        assertTrue(video("getStatus").startsWith("success {totalPlayers=1, activePlayerId=p1,"))

        assertEquals("success true", video("stop", mapOf("playerId" to "p1")))
        assertEquals(androidx.media3.common.Player.STATE_IDLE, exoPlayer("p1").playbackState)
        assertEquals("success true", video("dispose", mapOf("playerId" to "p1")))
        // After dispose the player is gone ("Player not found"). A never-initialized id such as p9
        // gets the same code with the message "Player not initialized".
        assertEquals("error PLAYER_NOT_FOUND: Player not found", video("pause", mapOf("playerId" to "p1")))
        assertEquals("error PLAYER_NOT_FOUND: Player not initialized", video("play", mapOf("playerId" to "p9", "streamUrl" to clip)))
    }

    @Test
    fun resumesPlaybackWhenTheAppComesBackFromTheBackground() {
        startClip("p1")
        assertTrue(dart.until { exoPlayer("p1").isPlaying })
        // Takes the main activity through pause and stop and then back. Playback must stop while
        // it is in the background and resume once it returns.
        dart.main.pause().stop()
        assertFalse(exoPlayer("p1").playWhenReady)
        dart.main.restart().resume()
        assertTrue(exoPlayer("p1").playWhenReady)
    }

    @Test
    fun playsThePreRollAdThenTheContent() {
        startClip("a1", "showAds" to true, "adUrl" to "$base/media/ads/preroll-1.xml")
        assertTrue(heard("onAdStarted"))
        assertTrue(events.contains("onAdLoaded {playerId=a1, adType=pre-roll}"))
        assertEquals("success true", video("isAdPlaying", mapOf("playerId" to "a1")))
        // Lets 1.5 s of the pre-roll play before the skip request.
        dart.idle(1500)
        assertEquals("success true", video("skipAd", mapOf("playerId" to "a1")))
        assertTrue(heard("onAdSkipped"))
        assertEquals("success false", video("isAdPlaying", mapOf("playerId" to "a1")))
        // After the skip, the player must leave the ad group and play the content.
        assertTrue(dart.until { !exoPlayer("a1").isPlayingAd && exoPlayer("a1").isPlaying })
    }

    @Test
    fun subtitleCallsActOnThePlayersTextTrack() {
        startClip("s1")
        // hasSubtitles stays false until the player knows the clip's tracks, so this polls it.
        assertTrue(dart.until { video("hasSubtitles", mapOf("playerId" to "s1")) == "success true" })
        fun textOn() = exoPlayer("s1").currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.isSelected }

        assertEquals("success true", video("enableSubtitles", mapOf("playerId" to "s1", "enabled" to false)))
        assertEquals("success false", video("areSubtitlesEnabled", mapOf("playerId" to "s1")))
        assertTrue(dart.until { !textOn() })
        // The track id track_1_0 and the label English are those of the clip's own subtitle track.
        assertEquals("success {action=enabled, trackId=track_1_0, trackLabel=English}", video("toggleSubtitles", mapOf("playerId" to "s1")))
        assertTrue(dart.until { textOn() })
        assertEquals("success {action=disabled, trackId=none}", video("toggleSubtitles", mapOf("playerId" to "s1")))
        assertTrue(dart.until { !textOn() })

        // A side-loaded SRT file appears as a separate text track labelled "External Subtitles".
        assertEquals("success true", video("setSubtitles", mapOf("playerId" to "s1", "subtitleUrl" to "$base/media/news-clip-1/subtitles.srt")))
        assertTrue(dart.until { exoPlayer("s1").currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).label == "External Subtitles" } })
    }

    @Test
    fun entersAndLeavesPictureInPicture() {
        // resumeFromPiP checks first that the player exists and then that play has stored a config
        // for it. That is why an initialized but unplayed p1 gets NO_CONFIG.
        assertEquals("error PLAYER_NOT_FOUND: Player not found", video("resumeFromPiP", mapOf("playerId" to "p1", "position" to 0)))
        assertEquals("success true", video("initialize", mapOf("playerId" to "p1")))
        assertEquals("error NO_CONFIG: No config found for player", video("resumeFromPiP", mapOf("playerId" to "p1", "position" to 0)))
        assertEquals("success true", video("play", mapOf("playerId" to "p1", "streamUrl" to clip, "autoPlay" to true)))
        assertTrue(heard("onVideoStart"))
        // Resuming at 6000 ms must both play and move the position to at least that point.
        assertEquals("success true", video("resumeFromPiP", mapOf("playerId" to "p1", "position" to 6000)))
        assertTrue(dart.until { exoPlayer("p1").isPlaying && exoPlayer("p1").currentPosition >= 6000 })

        assertEquals("success true", video("enterPiP", mapOf("playerId" to "p1")))
        assertTrue(video("getStatus").contains("pipPlayerId=p1, fullscreenPiPPlayerId=none, fullscreenActivitiesCount=0, playerIds=[p1], isInPiP=true"))
        assertEquals("success true", video("closePiP"))
        // closePiP also drops the player, so playerIds becomes empty.
        assertTrue(video("getStatus").contains("pipPlayerId=none, fullscreenPiPPlayerId=none, fullscreenActivitiesCount=0, playerIds=[],"))
    }

    @Test
    fun playingTheVideoOfTheFullscreenPictureInPictureContinuesIt() {
        startClip("p1")
        assertTrue(heard("onVideoStart"))
        assertEquals("success true", video("seekTo", mapOf("playerId" to "p1", "position" to 8000)))
        assertEquals("success true", video("enterFullScreen", mapOf("playerId" to "p1")))
        assertTrue(dart.until { dart.started.isNotEmpty() })
        val screen = dart.started.single().get()
        // The picture-in-picture mode change is delivered to the fullscreen screen by hand, after
        // which the status must show it holding p1.
        screen.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        screen.onPictureInPictureModeChanged(true, screen.resources.configuration)
        assertTrue(video("getStatus").contains("fullscreenPiPPlayerId=p1"))

        // Playing the same clip for the player already held in fullscreen PiP continues it
        // (onSmartContinuation) rather than restarting, so the earlier 8000 ms seek survives.
        assertEquals("success true", video("play", mapOf("playerId" to "p1", "streamUrl" to clip, "autoPlay" to true)))
        assertTrue(heard("onSmartContinuation"))
        assertTrue(dart.until { exoPlayer("p1").isPlaying })
        assertTrue(exoPlayer("p1").currentPosition >= 8000)
    }

    @Test
    fun fullscreenScreenShowsThePlayerAndHandsItBack() {
        startClip("p1")
        assertTrue(heard("onVideoStart"))
        assertEquals("success true", video("enterFullScreen", mapOf("playerId" to "p1")))
        assertTrue(dart.until { dart.started.isNotEmpty() })
        assertTrue(screens.single().startsWith("started FullScreenVideoActivity {autoPlay="))
        assertTrue(video("getStatus").contains("fullscreenActivitiesCount=1"))

        assertEquals("success true", video("exitFullScreen", mapOf("playerId" to "p1")))
        assertTrue(dart.until { dart.started.isEmpty() })
        assertTrue(heard("onReturnedFromFullscreen"))
        assertTrue(events.any { it.startsWith("onFullscreenExit {playerId=p1") })
        assertTrue(video("getStatus").contains("fullscreenActivitiesCount=0"))

        assertEquals("success true", video("enterFullScreen", mapOf("playerId" to "p1")))
        assertTrue(dart.until { dart.started.isNotEmpty() })
        // The kill broadcast also closes the fullscreen screen. onReturnedFromFullscreen was
        // already raised by the first exit and must not come again, so its count stays 1.
        assertEquals("success true", video("sendKillBroadcast"))
        assertTrue(dart.until { dart.started.isEmpty() })
        assertEquals(1, events.count { it.startsWith("onReturnedFromFullscreen") })
    }

    @Test
    fun directFullscreenOpensOnceForTheConfig() {
        // With "fullscreen" true, play opens the screen itself. The screens list shows it opened
        // once and closed once, even after a later seek and exit.
        startClip("p1", "fullscreen" to true)
        assertTrue(dart.until { dart.started.isNotEmpty() })
        assertEquals("success true", video("seekTo", mapOf("playerId" to "p1", "position" to 8000)))
        dart.idle(1000)
        assertEquals("success true", video("exitFullScreen", mapOf("playerId" to "p1")))
        dart.idle(1000)
        assertEquals(listOf("started", "closed"), screens.map { it.substringBefore(' ') })
    }

    @Test
    fun platformViewShowsThePlayersView() {
        assertEquals("success true", video("initialize", mapOf("playerId" to "p1")))
        // The reply echoes the view id. The player's view must then hang directly under the
        // FlutterView, the first child of the activity's content frame.
        assertEquals("success 4", dart.call("flutter/platform_views", "create",
            mapOf("id" to 4, "viewType" to MainActivity.VIDEO_VIEW_TYPE, "params" to mapOf("playerId" to "p1"))))
        val flutterView = dart.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertSame(flutterView, VideoPlayerManager.getInstance()!!.players.getValue("p1").getView()!!.parent)
    }

    @Test
    fun resumesALivestream() {
        assertEquals("success true", video("initialize", mapOf("playerId" to "l1")))
        assertEquals("success true", video("play", mapOf("playerId" to "l1", "streamUrl" to "$base/media/news-live-1/master.m3u8",
            "videoType" to "Livestream", "autoPlay" to true)))
        assertTrue(heard("onVideoStart"))
        assertEquals("success true", video("pause", mapOf("playerId" to "l1")))
        assertEquals("success true", video("resumeLivestream", mapOf("playerId" to "l1")))
        assertTrue(dart.until { exoPlayer("l1").isPlaying })
        // resumeLivestream on an id that was never initialized reports PLAYER_NOT_FOUND.
        assertEquals("error PLAYER_NOT_FOUND: Player not found", video("resumeLivestream", mapOf("playerId" to "l2")))
    }

    @Test
    fun playsQuickPlayContentAuthorizedByThePlatform() {
        // A quickplayConfig that is not a map is rejected with INVALID_ARGS.
        assertEquals("error INVALID_ARGS: Invalid Quickplay configuration", video("configureQuickplay", mapOf("quickplayConfig" to "none")))
        assertEquals("success true", configureQuickplay())
        assertEquals("success true", video("initialize", mapOf("playerId" to "q1")))
        assertEquals("success true", video("play", mapOf("playerId" to "q1", "streamUrl" to "", "useQuickPlay" to true,
            "contentId" to "news-live-1", "catalogType" to "channel", "videoType" to "Livestream", "autoPlay" to true)))
        assertTrue(heard("onVideoStart"))
        // Exactly one playback was authorized, for the requested content. The stream URL stored in
        // the player config comes from that authorization.
        assertEquals("news-live-1", server.playbacks.values.single().contentId)
        assertTrue(NativeVideoPlayerState.getPlayerState("q1")!!.config!!.streamUrl.startsWith("$base/media/news-live-1/"))
        // The device only shows up under user-1 once stream concurrency has been reported, so this
        // waits rather than checking once.
        assertTrue(dart.until { "device-1" in server.streams["user-1"].orEmpty() })
        // Analytics go out through the NewRelic log tag, which ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("NewRelic").any { it.msg.contains("contentID=news-live-1") })
        assertEquals("success true", video("pause", mapOf("playerId" to "q1")))
        assertTrue(heard("onPlayingChanged"))
    }

    @Test
    fun quickPlayPositionsReachTheManagerInPictureInPicture() {
        startQuickPlayClip("q1")
        assertEquals("success true", video("enterPiP", mapOf("playerId" to "q1")))
        // Reads pipVideoPosition out of the status text. After 2 s of playback it must have grown,
        // which shows QuickPlay positions keep reaching the manager.
        fun pipPosition() = Regex("pipVideoPosition=(\\d+)").find(video("getStatus"))!!.groupValues[1].toLong()
        val entered = pipPosition()
        dart.idle(2000)
        assertTrue(pipPosition() > entered)
    }

    @Test
    fun quickPlayCompletionReportsTheContentsDuration() {
        startQuickPlayClip("q1")
        assertEquals("success true", video("stop", mapOf("playerId" to "q1")))
        assertTrue(heard("onVideoComplete"))
        val complete = events.single { it.startsWith("onVideoComplete ") }
        // The message argument shows the whole event text if the check fails. The duration must be
        // the content's, never 0.
        assertTrue(complete, Regex("duration=(\\d+)").find(complete)!!.groupValues[1].toLong() > 0)
    }

    @Test
    fun quickPlayResumedAtAPositionPlaysFromThereInPlaceOfTheOldPlayer() {
        startQuickPlayClip("q1")
        val old = exoPlayer("q1")
        assertEquals("success true", video("resumeFromPiP", mapOf("playerId" to "q1", "position" to 12000)))
        // Resuming at 12000 ms builds a new ExoPlayer for q1. The old one must be stopped, not
        // left playing alongside it.
        assertTrue(dart.until { exoPlayer("q1") !== old && exoPlayer("q1").isPlaying })
        assertTrue(exoPlayer("q1").currentPosition >= 12000)
        assertFalse(old.isPlaying)
    }

    @Test
    fun aPlainVideoAfterQuickPlayIsTheOneControlled() {
        startQuickPlayClip("p1")
        assertEquals("success true", video("play", mapOf("playerId" to "p1", "streamUrl" to "$base/media/news-live-1/master.m3u8",
            "videoType" to "Livestream", "autoPlay" to true)))
        assertTrue(dart.until { exoPlayer("p1").isPlaying })
        // After QuickPlay, a plain play on the same id replaces the player, and pause must act on
        // that new one.
        assertEquals("success true", video("pause", mapOf("playerId" to "p1")))
        assertFalse(exoPlayer("p1").playWhenReady)
    }
}
