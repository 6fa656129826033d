/*
 * A single synchronous transformation from Input to Output that Pipeline can wrap or chain.
 */
package com.ixletor.vstb7.process

interface Step<Input, Output> {
    fun process(input: Input): Output
}
