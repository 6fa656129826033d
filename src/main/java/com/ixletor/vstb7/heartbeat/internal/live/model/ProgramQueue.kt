package com.ixletor.vstb7.heartbeat.internal.live.model

/**
 * A class representing state of current and next program.
 */
internal data class ProgramQueue(var currentProgram: InternalProgramInfo?,
                                 var nextProgram: InternalProgramInfo?)
