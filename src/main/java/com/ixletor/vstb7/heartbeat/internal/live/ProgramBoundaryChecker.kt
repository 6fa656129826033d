package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

/**
 * Tracks when the playhead crosses from one program into the next, reporting each crossing through
 * a callback.
 */
internal interface ProgramBoundaryChecker {

    /**
     * Holds at most one current and one pending next program.
     */
    val programQueue: ProgramQueue

    /**
     * Updates the playhead position within the queue and if needed triggers a new program start time.
     * If no program will be available, will call this callback with null.
     */
    fun updatePlayheadPosition(positionMs: Long)

    /**
     * Adds a [InternalProgramInfo] into the queue. If there is no current program in the queue, it uses
     * this one as the current one. Otherwise will add the program on the next one and the [ProgramQueue]
     * will handle the rotation between current and next using the [updatePlayheadPosition] function.
     * If the added program has the same start time as the current one, it won't be added in the queue.
     */
    fun updateProgramInfo(programInfo: InternalProgramInfo)
}
