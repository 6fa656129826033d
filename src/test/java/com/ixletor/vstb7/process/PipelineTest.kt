/*
 * Checks that Pipeline chains steps so each output feeds the next input. SuspendablePipeline is
 * checked to do the same with suspending steps, each awaited in turn.
 */
package com.ixletor.vstb7.process

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PipelineTest {

    @Test
    fun stepsRunInThePipedOrder() {
        val order = mutableListOf<String>()
        // A step can be a lambda or a Step object. "abc" gives length 3, which is doubled to 6 and
        // described as "=6", and order shows each step ran once, first to last.
        val pipeline = Pipeline.create { text: String -> order += "length"; text.length }
            .pipe(object : Step<Int, Int> {
                override fun process(input: Int): Int { order += "double"; return input * 2 }
            })
            .pipe { doubled -> order += "describe"; "=$doubled" }
        assertEquals("=6", pipeline.execute("abc"))
        assertEquals(listOf("length", "double", "describe"), order)
        // EMPTY hands its input back unchanged.
        assertEquals(5, Pipeline.EMPTY.execute(5))
    }

    @Test
    fun suspendableStepsAwaitEachOther() {
        // 3 plus 1 is 4, and 4 times 10 is 40. Each step delays, so the result is right only if
        // the second step waits for the first.
        val pipeline = SuspendablePipeline(object : SuspendableStep<Int, Int> {
            override suspend fun process(input: Int): Int { delay(10); return input + 1 }
        }).pipe { plusOne -> delay(10); plusOne * 10 }
        assertEquals(40, runBlocking { pipeline.await(3) })
    }
}
