/*
 * Runs AudioPlayerBuilder players against TestAudioService under Robolectric and checks what
 * reaches its media session. The checks cover playback and playlist changes on the session's
 * player, a playlist count read from a background thread, notification properties delivered as
 * custom commands, and the player commands exposed for on-demand, live and ad-break states.
 * startService() must run first. It registers the service and its intent filter with the shadow
 * package manager and routes binds for its component to the service's binder, so that the
 * builder's players and the test controllers can connect. release() destroys the controller
 * adapter and the service after each test.
 */
package com.ixletor.vstb7.player.audio.browser

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.Player.COMMAND_PLAY_PAUSE
import androidx.media3.common.Player.COMMAND_STOP
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService
import com.ixletor.vstb7.player.audio.browser.service.AudioContentMediaSessionCallback
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/** The library service as an app declares it, with a session callback that keeps the custom commands it is sent. */
class TestAudioService : AudioContentLibraryService() {
    /**
     * Every custom command action with its arguments, in arrival order. Tests search the list by
     * action name.
     */
    val customCommands = mutableListOf<Pair<String, Bundle>>()

    override fun createLibrarySessionCallback() = object : AudioContentMediaSessionCallback() {
        override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
            // The command is recorded first, and then the base callback still handles it.
            customCommands += customCommand.customAction to args
            return super.onCustomCommand(session, controller, customCommand, args)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioPlayerBuilderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, TestAudioService::class.java)
    /**
     * Created in startService() and destroyed in release(). JUnit makes a new controller for each
     * test instance.
     */
    private val serviceController: ServiceController<TestAudioService> = Robolectric.buildService(TestAudioService::class.java)

    /** Declares the service in the package, creates it and lets a bind to it reach its binder. */
    private fun startService(): TestAudioService {
        // The service must be declared in the shadow package manager, with the library interface
        // filter, before a session token for its component can be resolved.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply { packageName = app.packageName; name = component.className })
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(MediaLibraryService.SERVICE_INTERFACE))
        val service = serviceController.create().get()
        // Binds to the component receive the binder that the service returns for the library
        // interface, without a real bind.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        return service
    }

    /**
     * A controller that connects with the media notification controller's hint. The service's own
     * notification controller is then let go, so that this one is the session's only one.
     */
    private fun connectNotificationController(service: TestAudioService): MediaController {
        // This hint marks the controller as a media notification controller to the session.
        val hints = Bundle().apply { putBoolean("androidx.media3.session.MediaNotificationManager", true) }
        val future = MediaController.Builder(app, SessionToken(app, component)).setConnectionHints(hints).buildAsync()
        assertTrue(runMainLooperUntil { future.isDone && service.sessions.isNotEmpty() })
        // single() fails if the service holds more than one session.
        val session = service.sessions.single()
        service.removeSession(session)
        // After the service's own session is removed, the wait for exactly one connected
        // controller means this controller is the only one left.
        assertTrue(runMainLooperUntil { session.connectedControllers.size == 1 })
        return future.get()
    }

    private fun sendProperties(controller: MediaController) {
        // The properties go in the command arguments under the same key as the action name, and
        // the command's own extras stay empty.
        val properties = Bundle().apply { putParcelable("PLAYER_NOTIFICATION_PROPERTIES_ACTION", PlayerNotificationProperties.Builder().build()) }
        controller.sendCustomCommand(SessionCommand("PLAYER_NOTIFICATION_PROPERTIES_ACTION", Bundle.EMPTY), properties)
    }

    private fun item(url: String) = MediaPlaylistItem(MediaPlaylistItem.BaseConfiguration(url, MediaType.OTHER))

    @After
    fun release() {
        // The adapter is released through a call on its type rather than on a test object, and
        // only then is the service destroyed.
        AudioContentMediaControllerAdapter.destroy()
        serviceController.destroy()
    }

    @Test
    fun playsALocalStreamThroughTheLibraryService() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val service = startService()
            val player = AudioPlayerBuilder().mediaPlaylistItems(listOf(item(server.url("/a.mp3")))).build(app)
            player.play()
            // A lambda, so each poll reads the current first session's player, which may not exist
            // yet.
            val sessionPlayer = { service.sessions.firstOrNull()?.player }
            // Both sides must agree: the session's player is playing and the builder's player
            // reports STARTED.
            assertTrue(runMainLooperUntil { sessionPlayer()?.isPlaying == true && player.playbackState == PlaybackState.STARTED })

            player.addMediaPlaylistItem(item(server.url("/b.mp3")))
            // The added item must reach the session's player as its second media item.
            assertTrue(runMainLooperUntil { sessionPlayer()!!.mediaItemCount == 2 })
            player.pause()
            assertTrue(runMainLooperUntil { !sessionPlayer()!!.isPlaying && player.playbackState == PlaybackState.PAUSED })
            player.seekToNextMediaPlaylistItem()
            assertTrue(runMainLooperUntil { sessionPlayer()!!.currentMediaItemIndex == 1 })
            // Index 1 is the item added second, /b.mp3.
            assertEquals("/b.mp3", sessionPlayer()!!.currentMediaItem?.localConfiguration?.uri?.path)
            player.seek(4_000)
            // The check is >= 4_000 rather than an exact match.
            assertTrue(runMainLooperUntil { sessionPlayer()!!.currentPosition >= 4_000 })
        }
    }

    @Test
    fun playlistCountCanBeReadOffTheMainThread() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            startService()
            val player = AudioPlayerBuilder().mediaPlaylistItems(listOf(item(server.url("/a.mp3")))).build(app)
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            val count = AtomicReference<Result<Int>>()
            // The count is read on a plain thread. runCatching keeps any exception, and getOrThrow
            // below rethrows it on the test thread.
            thread { count.set(runCatching { player.mediaPlaylistItemCount }) }
            // The main looper keeps running while the background read is pending, so a read that
            // waits on the main thread can still finish.
            assertTrue(runMainLooperUntil { count.get() != null })
            assertEquals(1, count.get().getOrThrow())
        }
    }

    @Test
    fun notificationPropertiesReachTheService() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val service = startService()
            // Non-default values (notification id 7, next action hidden) make the equality check
            // below show that these exact properties arrived.
            val properties = PlayerNotificationProperties.Builder().playerNotificationId(7).showNextAction(false).build()
            val player = AudioPlayerBuilder().playerNotificationProperties(properties)
                .mediaPlaylistItems(listOf(item(server.url("/a.mp3")))).build(app)
            player.play()
            // The test waits for the content-type command and then expects the properties command
            // among those recorded. first() throws if it is not there.
            assertTrue(runMainLooperUntil { service.customCommands.any { it.first == "PLAYER_MEDIA_CONTENT_TYPE_ACTION" } })
            val sent = service.customCommands.first { it.first == "PLAYER_NOTIFICATION_PROPERTIES_ACTION" }.second
            assertEquals(properties, sent.getParcelable("PLAYER_NOTIFICATION_PROPERTIES_ACTION", PlayerNotificationProperties::class.java))
        }
    }

    /** Sends the default properties, then the content type, to a fresh notification controller. */
    private fun controllerAfterContentType(isLive: Boolean): MediaController {
        val controller = connectNotificationController(startService())
        sendProperties(controller)
        val contentType = Bundle().apply { putBoolean("PLAYER_MEDIA_CONTENT_TYPE_ACTION", isLive) }
        // isLive goes into the arguments under the action's own key, after the default properties
        // have been sent.
        controller.sendCustomCommand(SessionCommand("PLAYER_MEDIA_CONTENT_TYPE_ACTION", Bundle.EMPTY), contentType)
        return controller
    }

    @Test
    fun contentTypeCommandSetsTheNotificationCommandsFromTheProperties() {
        // The default properties show play/pause and hide stop for on-demand content.
        val controller = controllerAfterContentType(isLive = false)
        // Polled because the controller learns its available commands asynchronously after the
        // custom command.
        assertTrue(runMainLooperUntil { !controller.isCommandAvailable(COMMAND_STOP) })
        assertTrue(controller.isCommandAvailable(COMMAND_PLAY_PAUSE))
    }

    @Test
    fun notificationControllerKeepsItsCustomActionsAfterTheContentType() {
        val controller = controllerAfterContentType(isLive = false)
        assertTrue(runMainLooperUntil { !controller.isCommandAvailable(COMMAND_STOP) })
        // The properties action must still be available as a session command after the content
        // type changes the player commands.
        assertTrue(controller.isSessionCommandAvailable(SessionCommand("PLAYER_NOTIFICATION_PROPERTIES_ACTION", Bundle.EMPTY)))
    }

    @Test
    fun liveContentTakesTheLiveNotificationCommands() {
        // For live content they hide play/pause and show stop.
        val controller = controllerAfterContentType(isLive = true)
        // Live content reverses the on-demand case: play/pause is removed and stop is offered.
        assertTrue(runMainLooperUntil { !controller.isCommandAvailable(COMMAND_PLAY_PAUSE) })
        assertTrue(controller.isCommandAvailable(COMMAND_STOP))
    }

    @Test
    fun adBreakBroadcastsReachTheServiceObserver() {
        val controller = connectNotificationController(startService())
        sendProperties(controller)
        val broadcasts = LocalBroadcastManager.getInstance(app)

        // Ad events reach the service as local broadcasts, using each event's type as the intent
        // action.
        broadcasts.sendBroadcast(Intent(AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType))
        // While an ad break runs, play/pause is removed from the controller.
        assertTrue(runMainLooperUntil { !controller.isCommandAvailable(COMMAND_PLAY_PAUSE) })
        broadcasts.sendBroadcast(Intent(AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType))
        // When the break ends, play/pause returns, and stop stays hidden as in the default
        // on-demand state.
        assertTrue(runMainLooperUntil { controller.isCommandAvailable(COMMAND_PLAY_PAUSE) })
        assertFalse(controller.isCommandAvailable(COMMAND_STOP))
    }
}
