/*
 * Suspending counterpart of Pipeline: pipe composes suspend steps into a new pipeline without
 * changing this one. Because await suspends while the chain runs, it can only be called from a
 * coroutine or another suspend function.
 */
package com.ixletor.vstb7.process

class SuspendablePipeline<Input, Output> internal constructor(private val stepBlock: suspend (Input) -> Output) {

    constructor(step: SuspendableStep<Input, Output>) : this(step::process)

    suspend fun await(input: Input) = stepBlock.invoke(input)

    // Awaits this pipeline's block, then feeds its result into the next step
    fun <NextOutput> pipe(nextStep: suspend (Output) -> NextOutput) =
        SuspendablePipeline<Input, NextOutput>(object : SuspendableStep<Input, NextOutput> {
            override suspend fun process(input: Input): NextOutput = nextStep(stepBlock(input))
        })

    fun <NextOutput> pipe(nextStep: SuspendableStep<Output, NextOutput>) =
        pipe(nextStep::process)
}
