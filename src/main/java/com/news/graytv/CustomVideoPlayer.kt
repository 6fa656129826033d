/*
 * Turns the ready and error callbacks of buildQuickPlayer into a suspending call: the caller
 * resumes normally once the player is ready, or gets an exception on error or on cancellation.
 */
package com.news.graytv

import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal suspend fun authorizationCoroutine(
    player: CustomVideoPlayer,
    authToken: ContentAuthorizationToken,
    config: VideoConfig
) {
    // suspendCoroutine is not cancellable, so a cancelled caller stays suspended until onReady
    // runs and checks the Job in the continuation's context.
    return suspendCoroutine { continuation ->
        buildQuickPlayer(
            authToken = authToken,
            config = config,
            player = QPlayer(player.applicationContext),
            onReady = { composedPlayer ->
                if (continuation.context[kotlinx.coroutines.Job]?.isActive == true) {
                    // The analytics attach below runs in both branches, after the continuation has
                    // already been resumed.
                    continuation.resume(Unit)
                } else {
                    LogInstrumentation.d("CustomVideoPlayer", "!!! Coroutine was cancelled")
                    // When the caller was cancelled, the continuation is resumed with a
                    // cancellation and the authorization listener is detached.
                    composedPlayer.setAuthorizationListener(null)
                    continuation.resumeWithException(kotlinx.coroutines.CancellationException("Coroutine was cancelled"))
                }

                //add analytics
                player.playbackSession?.attachPlayer(platformPlayer = composedPlayer.composedPlayer)
            },
            onError = { error ->
                continuation.resumeWithException(Exception(error))
            },
        )
    }
}
