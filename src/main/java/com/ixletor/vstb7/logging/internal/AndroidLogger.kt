/*
 * Implements Logger on Android: each level method passes a level filter, then builds the message
 * with an optional call-site prefix, and hands tag and message to New Relic's LogInstrumentation.
 * Message lambdas run only after the level check passes. Error output always gets the prefix,
 * while other levels get it only when the builder enabled it. The nested builder starts the prefix
 * flag from the debug-build flag and ignores changes to it outside debug builds.
 */
package com.ixletor.vstb7.logging.internal

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.logging.Logger

@Instrumented
internal class AndroidLogger private constructor(
    override val tag: String,
    override val verboseMask: Int,
    private val prefixCallSiteInfo: Boolean
) : Logger {

    // Prefixes the message with the calling class, method and line number.
    private inline fun applyCallSiteInfo(
        forceApply: Boolean = false,
        crossinline lazyMessage: () -> String?
    ): String {
        return if (forceApply || prefixCallSiteInfo) {
            // Both helpers are inline, so frame 0 is the public level method itself and frame 1 is
            // the code that called it.
            val stackTrace = Throwable().stackTrace
            // Keeps only the simple class name, so com.app.Main becomes Main; with no dot,
            // lastIndexOf gives -1 and the whole name is kept.
            val className = stackTrace[1].className.substring(
                stackTrace[1].className.lastIndexOf(".") + 1
            )
            val methodName = stackTrace[1].methodName
            val lineNumber = stackTrace[1].lineNumber

            // A null message becomes an empty string.
            val message = lazyMessage() ?: ""

            "[$className:$methodName@$lineNumber] $message"

        } else {
            lazyMessage() ?: ""
        }
    }

    private inline fun applyFilter(
        level: Logger.Level,
        crossinline executionBlock: () -> Unit
    ) {
        if (isLevelEnabled(level)) {
            executionBlock()
        }
    }

    override fun debug(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.DEBUG) {
            LogInstrumentation.d(tag, applyCallSiteInfo(lazyMessage = lazyMessage))
        }
    }

    override fun error(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.ERROR) {
            LogInstrumentation.e(tag, applyCallSiteInfo(forceApply = true, lazyMessage = lazyMessage))
        }
    }

    override fun error(throwable: Throwable?, lazyMessage: () -> String?) {
        applyFilter(Logger.Level.ERROR) {
            LogInstrumentation.e(tag, applyCallSiteInfo(forceApply = true, lazyMessage = lazyMessage), throwable)
        }
    }

    override fun info(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.INFO) {
            LogInstrumentation.i(tag, applyCallSiteInfo(lazyMessage = lazyMessage))
        }
    }

    override fun trace(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.TRACE) {
            LogInstrumentation.v(tag, applyCallSiteInfo(lazyMessage = lazyMessage))
        }
    }

    override fun warn(lazyMessage: () -> String?) {
        applyFilter(Logger.Level.WARN) {
            LogInstrumentation.w(tag, applyCallSiteInfo(lazyMessage = lazyMessage))
        }
    }

    internal class AndroidBuilder: Logger.Builder() {

        /**
         * Starts from the debug-build flag, so release builds begin without call-site prefixes.
         */
        override var prefixCallSiteInfo: Boolean = FoundationInternals.isDebugBuild

        override fun build(): AndroidLogger {
            return AndroidLogger(
                tag = tag,
                verboseMask = verboseMask,
                prefixCallSiteInfo = prefixCallSiteInfo
            )
        }

        override fun prefixCallSiteInfo(truthValue: Boolean): AndroidBuilder {
            // Outside debug builds the request is ignored and the builder is returned unchanged.
            if (FoundationInternals.isDebugBuild) {
                this.prefixCallSiteInfo = truthValue
            }
            return this
        }

    }

}
