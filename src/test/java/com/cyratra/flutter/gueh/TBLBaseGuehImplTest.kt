/*
 * Checks that TBLBaseGuehImpl, once started, reports an uncaught exception to the collector and
 * still passes it on to the handler that was installed before it. Setup points the collector url
 * property at a LocalServer and installs a queueing default handler before calling start().
 * Teardown restores the original handler and property and stops the server. Each test reads the
 * report as the data JSON of the next request.
 */
package com.cyratra.flutter.gueh

import com.cyratra.flutter.LocalServer
import com.cyratra.flutter.gueh.impl.TBLBaseGuehImpl
import com.cyratra.flutter.handlers.TBLKustoHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TBLBaseGuehImplTest {
    private val collector = LocalServer()
    /**
     * Captured when the test instance is built, before startGueh replaces it, so that restore can
     * put it back.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = LinkedBlockingQueue<Throwable>()

    @Before
    fun startGueh() {
        System.setProperty(TBLKustoHandler.KUSTO_URL_PROPERTY, collector.url)
        // Installed before start(), so this queueing handler is the one exceptions are passed on
        // to; the tests check that it receives them.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn.add(throwable) }
        TBLBaseGuehImpl(RuntimeEnvironment.getApplication()).start()
    }

    @After
    fun restore() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        System.clearProperty(TBLKustoHandler.KUSTO_URL_PROPERTY)
        collector.close()
    }

    @Test
    fun uncaughtExceptionIsReportedThenHandedOn() {
        // join() waits until the thread has died from its exception, and the poll below still
        // allows five seconds.
        Thread { throw IllegalStateException("crash") }.apply { start(); join() }

        assertEquals("crash", handedOn.poll(5, TimeUnit.SECONDS)!!.message)
        val data = collector.nextRequest().data()
        assertEquals("UncaughtException", data.getString("event_type"))
        assertEquals("crash", data.getString("exceptionMessage"))
    }

    @Test
    fun anOversizedExceptionIsReportedByItsSize() {
        val crash = IllegalStateException("x".repeat(5000))
        // Invokes the installed handler directly on the test thread instead of crashing a separate
        // thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val data = collector.nextRequest().data()
        assertEquals("EVENT_SIZE_EXCEED", data.getString("event_type"))
        // With a 5000-character message the report becomes a size event without exceptionMessage,
        // yet the same exception object is still passed on.
        assertFalse(data.has("exceptionMessage"))
        assertSame(crash, handedOn.poll(5, TimeUnit.SECONDS))
    }
}
