/*
 * Each Logger method goes through one inline log routine that checks the level before anything
 * else, so a disabled level never runs the message lambda. The Builder passes its tag and
 * verboseMask to the private constructor.
 */
package com.ixletor.vstb7.logging.internal

import com.ixletor.vstb7.logging.Logger

/**
 * The logger for platforms without android.util.Log: writes "LEVEL/tag: message" to standard
 * output, and ERROR lines with their throwable to standard error.
 */
internal class GenericLogger private constructor(
    override val tag: String,
    override val verboseMask: Int
) : Logger {

    private inline fun log(level: Logger.Level, throwable: Throwable? = null, lazyMessage: () -> String?) {
        // When the level is off, the message lambda is never called and nothing is printed.
        if (!isLevelEnabled(level)) return
        // A null message becomes an empty string, so the line still shows level and tag, for
        // example "WARN/net: ".
        val line = "${level.name}/$tag: ${lazyMessage() ?: ""}"
        if (level == Logger.Level.ERROR) {
            System.err.println(line)
            // printStackTrace also writes to standard error, after the line, so the trace follows
            // its message there.
            throwable?.printStackTrace()
        } else {
            println(line)
        }
    }

    override fun trace(lazyMessage: () -> String?) = log(Logger.Level.TRACE, lazyMessage = lazyMessage)

    override fun debug(lazyMessage: () -> String?) = log(Logger.Level.DEBUG, lazyMessage = lazyMessage)

    override fun info(lazyMessage: () -> String?) = log(Logger.Level.INFO, lazyMessage = lazyMessage)

    override fun warn(lazyMessage: () -> String?) = log(Logger.Level.WARN, lazyMessage = lazyMessage)

    override fun error(lazyMessage: () -> String?) = log(Logger.Level.ERROR, lazyMessage = lazyMessage)

    override fun error(exception: Throwable?, lazyMessage: () -> String?) =
        log(Logger.Level.ERROR, exception, lazyMessage)

    class Builder : Logger.Builder() {
        override fun build(): GenericLogger = GenericLogger(tag, verboseMask)
    }
}
