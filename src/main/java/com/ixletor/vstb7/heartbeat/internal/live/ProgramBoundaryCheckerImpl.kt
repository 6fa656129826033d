/*
 * Keeps a current and a staged next program in a ProgramQueue and reports program changes through
 * boundaryChangeCallback. updateProgramInfo fills an empty current slot and announces it, or else
 * stages a next program. updatePlayheadPosition promotes the staged program once the playhead
 * reaches the current program's end time.
 */
package com.ixletor.vstb7.heartbeat.internal.live

import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.ProgramQueue

internal class ProgramBoundaryCheckerImpl(internalProgramInfo: InternalProgramInfo,
                                 val boundaryChangeCallback : (ProgramInfo?) -> Unit) :
    ProgramBoundaryChecker {

    override var programQueue : ProgramQueue = ProgramQueue(null, null)

    /**
     * The constructor's program becomes current without invoking the callback.
     */
    init {
        programQueue.currentProgram = internalProgramInfo
    }

    override fun updatePlayheadPosition(positionMs: Long) {
        if (programQueue.currentProgram != null && positionMs >= programQueue.currentProgram?.programEndTime?.second!! ) {
            // If nothing is staged, the current slot stays null after the null callback, so later
            // positions do nothing until updateProgramInfo supplies a program, which is then
            // announced at once.
            programQueue.currentProgram = null
            val nextProgramInfo = programQueue.nextProgram
            if (nextProgramInfo != null) {
                programQueue.currentProgram = nextProgramInfo
                programQueue.nextProgram = null
                boundaryChangeCallback(programQueue.currentProgram?.programInfo)
            } else {
                boundaryChangeCallback(null)
            }
        }
    }

    override fun updateProgramInfo(programInfo: InternalProgramInfo) {
        if (programQueue.currentProgram != null) {
            // Any differing start time overwrites a next program that is already staged.
            if (programQueue.currentProgram?.programStartTime?.second != programInfo.programStartTime?.second) {
                programQueue.nextProgram = programInfo
            }
        } else {
            programQueue.currentProgram = programInfo
            boundaryChangeCallback(programQueue.currentProgram?.programInfo)
        }
    }
}
