/*
 * A single suspending transformation that SuspendablePipeline can wrap or chain.
 */
package com.ixletor.vstb7.process

interface SuspendableStep<Input, Output> {
    suspend fun process(input: Input): Output
}
