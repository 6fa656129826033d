/*
 * Exercises the live heartbeat handlers on plain millisecond times, without a network or a player.
 * `LiveProgramSwitchHandler` decides when a channel's program has ended.
 * `ProgramBoundaryCheckerImpl` tracks the current and next program against the playhead.
 * `OverflowEventHandler` moves an overflow event through its stages and mutates the event data it
 * is given. Each handler reports through a callback, and the tests collect what it passes.
 */
package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.event.overflow.OverflowEventHandler
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.programswitch.LiveProgramSwitchHandler
import com.ixletor.vstb7.heartbeat.internal.model.LiveEventFinalizerID
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveHandlersTest {
    /**
     * A `Logger` that relies entirely on the interface's default members.
     */
    private val logger = object : Logger {}
    /**
     * The post-event slate lasts 500 ms, which is what the overflow handler's final stage uses.
     */
    private val configuration = HeartbeatConfiguration(heartbeatEndPointURL = "http://127.0.0.1/", showPostEventSlateTimeMs = 500)

    /**
     * Each time is a pair of a label and a millisecond value. The labels let assertions tell apart
     * which program was reported.
     */
    private fun program(id: String, startMs: Long, endMs: Long) =
        InternalProgramInfo(id, Pair("start-$id", startMs), Pair("end-$id", endMs))

    @Test
    fun aLiveChannelsProgramEndsOnceThePlayerReachesItsEndTime() {
        val calls = mutableListOf<Pair<LiveEventFinalizerID, Boolean>>()
        val handler = LiveProgramSwitchHandler(logger)
        // The channel's program runs from 0 to 1,800,000 ms, which is 30 minutes.
        val channel = LiveStreamData(Pair("2026-01-01T00:00:00Z", 0L), Pair("2026-01-01T00:30:00Z", 1_800_000L))

        // At 1,799,999, one millisecond before the end, nothing is reported. At exactly 1,800,000
        // the finalizer is called with stop set to true. The copy whose event type is "regular"
        // reports nothing even at the end.
        handler.handleProgramSwitch(1_799_999, channel, configuration) { id, stop -> calls += id to stop }
        handler.handleProgramSwitch(1_800_000, channel, configuration) { id, stop -> calls += id to stop }
        handler.handleProgramSwitch(1_800_000, channel.copy(eventType = "regular"), configuration) { id, stop -> calls += id to stop }

        assertEquals(listOf(LiveEventFinalizerID.PROGRAM_END_ACTION_START_PLAYBACK to true), calls)
    }

    @Test
    fun theBoundaryCheckerMovesToTheNextProgramWhenThePlayheadCrossesTheCurrentEnd() {
        val started = mutableListOf<ProgramInfo?>()
        // The checker starts on program a, from 0 to 1000 ms. Its callback receives the program
        // that becomes current, or null.
        val checker = ProgramBoundaryCheckerImpl(program("a", 0, 1000)) { started += it }

        // Of the six calls below, only three report. Program b comes first with its own start
        // label, then null, then c. The a-again update, which has the current program's window, is
        // never reported.
        checker.updateProgramInfo(program("b", 1000, 2000))
        checker.updateProgramInfo(program("a-again", 0, 1000))
        checker.updatePlayheadPosition(999)
        checker.updatePlayheadPosition(1000)
        checker.updatePlayheadPosition(2000)
        checker.updateProgramInfo(program("c", 2000, 3000))

        assertEquals(listOf("b", null, "c"), started.map { it?.programId })
        assertEquals("start-b", started[0]?.programStartTime)
    }

    @Test
    fun anOverflowEventAdvancesOneStageACallUntilThePostEventSlateEnds() {
        val finalizers = mutableListOf<LiveEventFinalizerID>()
        // An overflow event from 1000 to 2000 ms that starts in PRE_EVENT mode.
        val event = LiveStreamData(Pair("start", 1000L), Pair("end", 2000L), "overflow", OverflowMode.PRE_EVENT)

        // Five calls produce three finalizers in order, because some calls advance the event
        // without a finalizer. Once the slate ends, the handler has cleared the event's
        // `overflowMode` to null.
        listOf(999L, 5000L, 5000L, 5000L, 5000L).forEach { now ->
            OverflowEventHandler.handleEvent(now, event, configuration, logger) { finalizers += it }
        }

        assertEquals(listOf(LiveEventFinalizerID.EVENT_START_ACTION_START_PLAYBACK, LiveEventFinalizerID.EVENT_END_ACTION_STOP_PLAYBACK,
            LiveEventFinalizerID.OVERFLOW_EVENT_END_ACTION_NONE), finalizers)
        assertEquals(null, event.overflowMode)
    }
}
