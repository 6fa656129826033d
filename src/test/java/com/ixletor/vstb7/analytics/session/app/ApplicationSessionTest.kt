/*
 * Tests ApplicationSession through AnalyticsFixture: activating NewRelic, NPAW, Datazoom and
 * Conviva reporters, what counts as success or failure, and what each provider receives on start,
 * stop, user actions and custom events. Each test gets a fresh fixture, and so a fresh session
 * singleton, and reads the providers' recorded state back. Local HTTP servers answer the Conviva
 * gateway and the custom-events endpoint. A session with at least one working reporter gives a
 * single success; a provider that fails is dropped, and only when every provider fails does the
 * listener hear failures.
 */
package com.ixletor.vstb7.analytics.session.app

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.analytics.AnalyticsFixture
import com.ixletor.vstb7.analytics.model.AnalyticsReporter.Provider
import com.ixletor.vstb7.analytics.model.ApplicationMetrics
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.User
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.respond
import com.newrelic.agent.android.NewRelic
import com.npaw.NpawPluginProvider
import io.datazoom.sdk.Datazoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationSessionTest {
    /**
     * Created for each test, which clears the session singleton before the test runs.
     */
    private val fixture = AnalyticsFixture()

    @Test
    fun createInstanceActivatesEachReporterAndTellsTheListener() {
        // The gateway answers every request with an empty JSON object.
        LocalHttpServer { it.respond(200, "{}") }.use { gateway ->
            val conviva = ConvivaConfiguration(customerKey = "conviva-key", appContext = fixture.app).apply { gatewayURL = gateway.url() }
            val session = fixture.session(listOf(fixture.newRelic, fixture.npaw, fixture.datazoom, conviva))

            // Four reporters activate, but the listener hears only one success.
            assertEquals(1, fixture.successes.size)
            assertTrue(fixture.failures.isEmpty())
            assertTrue(session.isAnalyticsSystemConnected)
            assertEquals(setOf(Provider.NEWRELIC, Provider.NPAW, Provider.DATAZOOM, Provider.CONVIVA),
                session.analyticsReporters.map { it.provider }.toSet())
            assertTrue(NewRelic.isStarted())
            assertEquals("npaw-account", NpawPluginProvider.getInstance()?.accountCode)
            assertEquals("Gray Media", NpawPluginProvider.getInstance()?.analyticsOptions?.appName)
            assertEquals("dz-config", Datazoom.config?.configurationId)
            assertEquals("Gray Media", Datazoom.metadata["app_name"])
            // Each provider receives the app name from the common reporting data.
            assertEquals("Gray Media", ConvivaSessionManager.commonReportingData["app_name"])
        }
    }

    @Test
    fun aProviderThatFailsIsDroppedAndOnlyAllFailingIsAFailure() {
        // An empty NPAW account code makes NPAW's activation fail.
        val emptyNpaw = fixture.npaw.copy(accountCode = "")
        val session = fixture.session(listOf(fixture.newRelic, emptyNpaw))
        assertEquals(1, fixture.successes.size)
        assertEquals(listOf(Provider.NEWRELIC), session.analyticsReporters.map { it.provider })
        // The failure is kept per provider in activationFailureResults, while NewRelic stays
        // active and the listener still gets a success.
        assertEquals(16779275, session.activationFailureResults[Provider.NPAW]?.errorCode)

        // A second fixture clears the singleton again and has its own listener lists.
        val failing = AnalyticsFixture()
        // Conviva with an empty customer key fails too, so no reporter becomes active.
        val unconnected = failing.session(listOf(emptyNpaw, ConvivaConfiguration(customerKey = "", appContext = fixture.app)))
        assertTrue(failing.successes.isEmpty())
        // Each failing provider reaches onFailure with its own error code.
        assertEquals(setOf(16779275, 16779270), failing.failures.map { it.errorCode }.toSet())
        assertFalse(unconnected.isAnalyticsSystemConnected)
        // start on a session with no connected system leaves it STOPPED.
        unconnected.start(ApplicationMetrics(10))
        assertEquals(AnalyticsSession.State.STOPPED, unconnected.state)
    }

    @Test
    fun aNullLoggerGetsTheDefaultLogger() {
        // Calls createInstance directly so that logger can be passed as null.
        ApplicationSession.createInstance(listOf(fixture.newRelic), fixture.listener, fixture.common, logger = null)
        assertEquals(1, fixture.successes.size)
        assertNotNull(ApplicationSession.instance.logger)
    }

    @Test
    fun aDatazoomConfigurationTheSdkRefusesIsAFailureNotASuccess() {
        // The SDK refuses an empty Datazoom id. As the only provider, that makes the session a
        // failure with no success.
        val session = fixture.session(listOf(fixture.datazoom.copy(id = "")))
        assertTrue(fixture.successes.isEmpty())
        assertEquals(listOf(16779269), fixture.failures.map { it.errorCode })
        assertFalse(session.isAnalyticsSystemConnected)
    }

    @Test
    fun startReportsTheApplicationMetricsToEachReporter() {
        val session = fixture.session(listOf(fixture.newRelic, fixture.npaw, fixture.datazoom))
        // startUpTimeMs 1234 reaches each provider in its own form: the string "1234" for NPAW,
        // 1234L for Datazoom and timeToAppStart=1234 for NewRelic.
        session.start(ApplicationMetrics(startUpTimeMs = 1234))

        assertEquals(AnalyticsSession.State.STARTED, session.state)
        assertEquals("sessionStart" to mapOf("app_startup_time" to "1234"), fixture.npawAppEvents().last())
        assertEquals("app_start" to mapOf<String, Any?>("app_startup_time" to 1234L), Datazoom.events.last())
        val newRelicStart = fixture.newRelicEvent("APP_START")
        // The assertion message lists every recorded NewRelic event, which helps when the lookup
        // finds nothing.
        assertNotNull(fixture.newRelicEvents().toString(), newRelicStart)
        assertTrue(newRelicStart, newRelicStart!!.contains("timeToAppStart=1234"))
        assertTrue(newRelicStart, newRelicStart.contains("appName=Gray Media"))

        // stop(null) moves the session to STOPPED, and NPAW then gets sessionStop and NewRelic
        // APP_END.
        session.stop(null)
        assertEquals(AnalyticsSession.State.STOPPED, session.state)
        assertEquals("sessionStop", fixture.npawAppEvents().last().first)
        assertNotNull(fixture.newRelicEvent("APP_END"))
    }

    @Test
    fun aUserSessionReportsItsActionsWithTheUserWhileStarted() {
        val session = fixture.session(listOf(fixture.newRelic, fixture.npaw, fixture.datazoom))
        val userSession = session.createUserSession()
        val user = User(UserType.SUBSCRIBED).apply { id = "user-1" }

        // Before the user session is started, login reports nothing.
        userSession.login(user)
        assertNull(fixture.newRelicEvent("LOGIN"))

        userSession.start(Unit)
        userSession.login(user)
        userSession.purchaseSubscription(user)
        // Once the user session is started, each action goes to NPAW and Datazoom as an event
        // named after it, in call order.
        assertEquals(listOf("login", "purchase_subscription"), fixture.npawAppEvents().map { it.first }.takeLast(2))
        assertEquals(listOf("login", "purchase_subscription"), fixture.datazoomEvents().takeLast(2))
        // Datazoom also keeps the user's id as metadata.
        assertEquals("user-1", Datazoom.metadata["user_id"])
        val login = fixture.newRelicEvent("LOGIN")
        assertTrue(fixture.newRelicEvents().toString(), login != null && login.contains("userID=user-1"))

        // After stop, logout reports nothing again.
        userSession.stop(null)
        userSession.logout(user)
        assertNull(fixture.newRelicEvent("LOGOUT"))
    }

    @Test
    fun customEventsAreFilteredByTheBlacklistAndReservedNamesRefused() {
        // The endpoint's answer lists promo_click as black-listed.
        val blacklist = """{"data":{"black_listed_custom_events":["promo_click"]}}"""
        LocalHttpServer { it.respond(200, blacklist) }.use { server ->
            val session = fixture.session(listOf(fixture.npaw, fixture.datazoom), customEventsEndpoint = server.url("/events"))
            val deadline = System.currentTimeMillis() + 5000
            // The success is polled for rather than asserted at once, because it may arrive after
            // session returns; the wait gives up after five seconds.
            while (fixture.successes.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertEquals(1, fixture.successes.size)

            // addEvent returns null when it accepts an event, even one that is black-listed.
            assertNull(session.addEvent(CustomEvent("promo_click", mapOf("slot" to "top"))))
            assertNull(session.addEvent(CustomEvent("share", mapOf("target" to "mail"))))
            // The blacklist stops promo_click only at Datazoom; NPAW still records it, followed by
            // share.
            assertEquals(listOf("share"), fixture.datazoomEvents())
            assertEquals(listOf("promo_click", "share"), fixture.npawAppEvents().map { it.first }.takeLast(2))

            val reserved = session.addEvent(CustomEvent("playback_started"))
            // playback_started is refused as a reserved name: addEvent returns an error with this
            // code instead of null, and Datazoom records app_error after share.
            assertEquals(16779267, reserved?.errorCode)
            assertEquals(listOf("share", "app_error"), fixture.datazoomEvents())
        }
    }
}
