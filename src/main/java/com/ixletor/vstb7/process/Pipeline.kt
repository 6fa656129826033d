/*
 * Chains synchronous functions into one composed function. Each pipe call wraps the current block
 * and the next step in a new pipeline, leaving this one unchanged. The Step overload goes through
 * the function overload, and execute runs the whole chain on one input.
 */
package com.ixletor.vstb7.process

class Pipeline<Input, Output> internal constructor(private val stepBlock: (Input) -> Output) {

    constructor(step: Step<Input, Output>) : this(step::process)

    fun execute(input: Input) = stepBlock.invoke(input)

    // Runs this pipeline's block, then feeds its result into the next step
    fun <NextOutput> pipe(nextStep: (Output) -> NextOutput) =
        Pipeline<Input, NextOutput>(object : Step<Input, NextOutput> {
            override fun process(input: Input): NextOutput = nextStep(stepBlock(input))
        })

    fun <NextOutput> pipe(nextStep: Step<Output, NextOutput>) =
        pipe(nextStep::process)


    companion object {

        // Identity pipeline that returns its input unchanged, typed Any to Any.
        val EMPTY: Pipeline<Any, Any> = Pipeline { it }

        fun <Input, Output> create(nextStep: (Input) -> Output) =
            Pipeline(nextStep)

        fun <Input, Output> create(nextStep: Step<Input, Output>) =
            Pipeline(nextStep)
    }
}
