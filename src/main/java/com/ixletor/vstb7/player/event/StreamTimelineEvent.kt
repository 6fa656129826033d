/*
 * Named stream timeline events, each mapped to a camelCase string; the constants are passed to
 * EventSender.send together with a suggested Action and optional metadata.
 */
package com.ixletor.vstb7.player.event

enum class StreamTimelineEvent(val eventString: String) {
    BLACKOUT("blackout"),
    LIVE_EVENT_START("liveEventStart"),
    LIVE_EVENT_END("liveEventEnd"),
    LIVE_PROGRAM_START("liveProgramStart"),
    LIVE_PROGRAM_END("liveProgramEnd"),
    OVERFLOW_EVENT_END("overflowEventEnd"),
    GAME_EVENT("gameEvent"),
    GAME_INFO("gameInfo"),
    /**
     * UNKNOWN sits mid-list, so code relying on ordinals must not assume it comes last.
     */
    UNKNOWN("unknown"),
    LIVE_360_AVAILABLE("live360Available"),
    LIVE_360_UNAVAILABLE("live360Unavailable"),
    TRITON_AD("tritonAdInfo"),
    TRITON_AUDIO_MEDIA_TRACK("tritonAudioMediaTrackInfo"),
    TRITON_AUDIO_MEDIA_SPEECH("tritonAudioMediaSpeechInfo"),
    TRITON_SWEEPER("tritonSweeperInfo"),

    //SBM stream timeline events for Triton
    TRITON_SBM_UNAVAILABLE("tritonSBMUnavailable"),
}
