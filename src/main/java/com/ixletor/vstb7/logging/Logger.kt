package com.ixletor.vstb7.logging

import com.ixletor.vstb7.FoundationFactory

/**
 * A logger whose messages are built lazily, only when their [Level] is enabled by [verboseMask].
 * Every member has a default, so `object : Logger {}` is a logger that logs nothing.
 */
interface Logger {

    val tag: String get() = ""

    /**
     * One bit per enabled [Level], see [Level.mask].
     */
    val verboseMask: Int get() = 0

    fun isLevelEnabled(level: Level): Boolean = (verboseMask and level.mask) != 0

    fun trace(lazyMessage: () -> String?) {}

    fun debug(lazyMessage: () -> String?) {}

    fun info(lazyMessage: () -> String?) {}

    fun warn(lazyMessage: () -> String?) {}

    fun error(lazyMessage: () -> String?) {}

    fun error(exception: Throwable?, lazyMessage: () -> String?) {}

    /**
     * From the most verbose to the least.
     */
    enum class Level {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR;

        val mask: Int get() = 1 shl ordinal
    }

    abstract class Builder {
        var tag: String = ""
        var verboseMask: Int = maskFrom(DEFAULT_LOGGER_LEVEL)
        open var prefixCallSiteInfo: Boolean = false

        fun tag(tag: String): Builder {
            this.tag = tag
            return this
        }

        /**
         * Enables [level] and every level less verbose than it, e.g. WARN enables WARN and ERROR.
         */
        fun maxVerboseLevel(level: Level): Builder {
            verboseMask = maskFrom(level)
            return this
        }

        open fun prefixCallSiteInfo(enabled: Boolean): Builder {
            prefixCallSiteInfo = enabled
            return this
        }

        abstract fun build(): Logger

        private fun maskFrom(level: Level): Int =
            Level.values().filter { it >= level }.fold(0) { mask, enabled -> mask or enabled.mask }
    }

    companion object {
        @JvmField
        val DEFAULT_LOGGER_LEVEL: Level = Level.INFO

        /**
         * A default-level logger tagged with the simple class name of [owner].
         */
        @JvmStatic
        fun getLogger(owner: Any): Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
            tag(owner.javaClass.simpleName)
        }
    }
}
