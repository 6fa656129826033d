/*
 * Checks the Logger from the default platform factory against Robolectric's ShadowLog. It covers
 * which levels reach the log under the configured tag, that a disabled level never builds its
 * message, and which entries carry a call-site prefix.
 */
package com.ixletor.vstb7.logging

import android.util.Log
import com.ixletor.vstb7.FoundationFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun logsOnlyTheEnabledLevelsUnderItsTag() {
        val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("LOGGER_TEST")
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.Level.WARN)
        }
        // The message lambda calls fail, so this line passes only if a disabled level never
        // evaluates it.
        logger.trace { fail("a disabled level must not build its message"); "" }
        logger.info { "hidden" }
        logger.warn { "shown" }
        logger.error(IllegalStateException("boom")) { "failed" }

        val logs = ShadowLog.getLogsForTag("LOGGER_TEST")
        assertEquals(listOf(Log.WARN, Log.ERROR), logs.map { it.type })
        // Call-site prefixes are for debug builds only, except on errors.
        assertEquals("shown", logs[0].msg)
        // The prefix is the class name, the method name and a line number; the regex accepts any
        // digits, so moving this line does not break the test.
        assertTrue(logs[1].msg, logs[1].msg.matches(Regex("""\[LoggerTest:logsOnlyTheEnabledLevelsUnderItsTag@\d+] failed""")))
        assertEquals("boom", logs[1].throwable.message)
    }

    @Test
    fun theDefaultLevelAndItsLessVerboseLevelsAreEnabled() {
        val logger = FoundationFactory.defaultPlatformFactory().loggerWith { tag("DEFAULT_LEVEL") }
        Logger.Level.values().forEach { level ->
            assertEquals(level.name, level >= Logger.DEFAULT_LOGGER_LEVEL, logger.isLevelEnabled(level))
        }
    }
}
