package com.ixletor.vstb7.player.error

/**
 * Codes are listed out of numeric order. Offsets in use are 1 to 15, 17, 21, 22, 23 and 27, so a
 * new code needs an unused offset.
 */
internal object PlayerErrorCodes {

    /**
     * Every code is this base plus an offset. For example, DRM_LICENSE_FAILURE is 512 + 5 = 517.
     * Changing the base shifts all codes at once.
     */
    private const val PLAYER_ERROR_BASE = 512

    /**
     * Fails to load DRM provisioning
     */
    const val DRM_PROVISIONING_FAILURE = PLAYER_ERROR_BASE + 3
    /**
     * DRM provisioning timed out
     */
    const val DRM_PROVISIONING_TIMEOUT = PLAYER_ERROR_BASE + 4
    /**
     * Fails to load DRM license
     */
    const val DRM_LICENSE_FAILURE = PLAYER_ERROR_BASE + 5
    /**
     * DRM license timed out
     */
    const val DRM_LICENSE_TIMEOUT = PLAYER_ERROR_BASE + 6
    /**
     * Current DRM license has expired
     */
    const val DRM_LICENSE_EXPIRED = PLAYER_ERROR_BASE + 7

    /**
     * Playback is not allowed on an insecure device.
     */
    const val PLAYBACK_NOT_ALLOWED_ON_INSECURE_DEVICE = PLAYER_ERROR_BASE + 17

    /**
     * Failure to initialize and set up the audio service.
     */
    const val AUDIO_SERVICE_FAILED = PLAYER_ERROR_BASE + 22

    /**
     * Failure to initialize and setup Video Rendering pipeline. This is for DAI streams
     */
    const val PLAYER_VIDEO_RENDERING_PIPELINE_SETUP_FAILURE = PLAYER_ERROR_BASE + 27

    /**
     * Failure to initialize Stream Manager for DAI IMA stream.
     * This error means the Stream Manager wasn't able to complete initialization and attach Player to it.
     */
    const val IMA_STREAM_MANAGER_INITIALIZATION_FAILURE = PLAYER_ERROR_BASE + 23

    /*********************************************************************************************
     * Group : Device Supplemental Errors
     *********************************************************************************************/

    /**
     * Returned when the player is in an invalid state for the requested operation.
     */
    const val DEVICE_FAILURE = PLAYER_ERROR_BASE + 11

    /**
     * Returned when the player exits because it was explicitly told to do so
     */
    const val EXTERNAL_ABORT = PLAYER_ERROR_BASE + 12

    /*********************************************************************************************
     * Group : Playback Supplemental Errors
     *********************************************************************************************/

    /**
     * Returned when exo has to skip over unavailable media segments in HLS streams.
     */
    const val INVALID_LIVE_MEDIA_SEGMENT = PLAYER_ERROR_BASE + 13


    /**
     * Resolves to 512 + 21 = 533.
     */
    const val PLAYBACK_BUFFER_TIMEOUT = PLAYER_ERROR_BASE + 21





    /**
     * Fails to get media source (failure due to no network connectivity etc.).
     */
    const val MEDIA_SOURCE_FAILURE = PLAYER_ERROR_BASE + 1
    /**
     * Timed-out to get media source (The amount of time allocated for the media source fetch is expired).
     */
    const val MEDIA_SOURCE_TIMEOUT = PLAYER_ERROR_BASE + 2
    /**
     * Disconnected from network.
     */
    const val NETWORK_CONNECTION_FAILURE = PLAYER_ERROR_BASE + 14
    /**
     * Unreachable media source (could not reach the end-point to fetch media source).
     */
    const val NETWORK_END_POINT_UNREACHABLE = PLAYER_ERROR_BASE + 15

    /**
     * Error encountered loading media (a media source was loaded and ready to be played, but failed midway during playback)
     */
    const val MEDIA_PLAYBACK_FAILURE = PLAYER_ERROR_BASE + 8
    /**
     * Stale error encountered (a media source was loaded and ready to be played, but now has become stale while it was being played)
     */
    const val MEDIA_PLAYBACK_STALE = PLAYER_ERROR_BASE + 9


    /**
     * The process doesn't have permission to allocate any more memory.
     */
    const val OUT_OF_MEMORY_ERROR = PLAYER_ERROR_BASE + 10
}
