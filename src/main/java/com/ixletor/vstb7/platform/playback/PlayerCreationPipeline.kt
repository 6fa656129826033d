/*
 * Turns a platform asset into a playable composable player through suspendable steps. First the
 * asset goes to a ContentAuthorizer, with optional headers, which yields a token result. The
 * token's content URL, media type, license URL and DRM type are then fed into a PlayerBuilder. An
 * authorization Failure flows through with its error unchanged, so no player is built for it.
 */
@file:JvmName("PlayerCreationPipeline")

package com.ixletor.vstb7.platform.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.platform.model.MediaType as PlatformMediaType
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.process.SuspendablePipeline
import com.ixletor.vstb7.process.SuspendableStep

/**
 * Wraps the authorizer call as a step, and every call passes the same headers map, which may be
 * null.
 */
fun platformAssetAuthorizeStep(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
    return object : SuspendableStep<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
        override suspend fun process(input: PlatformAsset): Result<ContentAuthorizationToken, Error> {
            return authorizer.authorizePlayback(input, headers)
        }
    }
}

fun contentAuthorizationPipeline(
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendablePipeline<PlatformAsset, Result<ContentAuthorizationToken, Error>> {
    // This single-step pipeline stops at the authorization result, for callers that want the token
    // without building a player.
    return SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))
}

fun platformAssetToPlayerPipeline(
    context: Any?,
    authorizer: ContentAuthorizer,
    headers: Map<String, String>?
): SuspendablePipeline<PlatformAsset, Result<ComposablePlayer, Error>> {
    // The authorize step's output type matches the next step's input type, so pipe can chain them.
    // For example, a Failure from authorization reaches the second step and comes out as a Failure
    // carrying the same error.
    return SuspendablePipeline(platformAssetAuthorizeStep(authorizer, headers))
        .pipe(contentAuthTokenToPlayerStep(context))
}

fun contentAuthTokenToPlayerStep(
    context: Any?
): SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
    return object : SuspendableStep<Result<ContentAuthorizationToken, Error>, Result<ComposablePlayer, Error>> {
        override suspend fun process(input: Result<ContentAuthorizationToken, Error>): Result<ComposablePlayer, Error> {
            // The failure is rewrapped rather than reused because the success type differs (token
            // versus player).
            return when (input) {
                is Result.Success -> Result.Success(composablePlayerWith(toPlayer(input.value, context)))
                is Result.Failure -> Result.Failure(input.value)
            }
        }
    }
}

/**
 * Adapts a plain two-argument function into a step by binding the context once. Each process call
 * passes that fixed context with the new input and returns the function's Result as it is.
 */
fun <Context, Input, Output> stepWith(
    context: Context,
    stepLambda: (Context, Input) -> Result<Output, Error>
): SuspendableStep<Input, Result<Output, Error>> {
    return object : SuspendableStep<Input, Result<Output, Error>> {
        override suspend fun process(input: Input): Result<Output, Error> {
            return stepLambda.invoke(context, input)
        }
    }
}

/**
 * The context is not inspected here and is only forwarded to build.
 */
private fun toPlayer(contentAuthorization: ContentAuthorizationToken, context: Any?): Player {
    return PlayerBuilder()
        .mediaURL(contentAuthorization.contentURL)
        .mediaType(toPlayerMediaType(contentAuthorization.mediaType))
        .drmLicenseURL(contentAuthorization.licenseURL)
        .drmScheme(toPlayerDRMType(contentAuthorization.drmType))
        .build(context)
}

private fun toPlayerMediaType(type: PlatformMediaType): MediaType {
    // This when is an expression with no else branch, so a new PlatformMediaType value stops
    // compilation until it gets a mapping here.
    return when (type) {
        PlatformMediaType.HLS -> MediaType.HLS
        // MP4 has no dedicated player media type, so an MP4 token yields a player configured with
        // MediaType.OTHER.
        PlatformMediaType.MP4 -> MediaType.OTHER
        PlatformMediaType.SMOOTH_STREAMING -> MediaType.SMOOTH_STREAMING
        PlatformMediaType.DASH -> MediaType.DASH
    }
}

private fun toPlayerDRMType(type: DrmType): DRMScheme {
    // This when also has no else branch, so every DrmType value needs its own mapping for the code
    // to compile.
    return when (type) {
        DrmType.PLAYREADY -> DRMScheme.PLAYREADY
        DrmType.WIDEVINE -> DRMScheme.WIDEVINE
        DrmType.NONE -> DRMScheme.NONE
    }
}
