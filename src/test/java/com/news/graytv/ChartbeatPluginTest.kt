/*
 * Drives the plugin's method channel as Dart would, through DartSide. The tests check each reply
 * and the lines logged under the "Chartbeat" tag that start with "send".
 */
package com.news.graytv

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The chartbeat channel, through ChartbeatPlugin as MainActivity registers it. */
@RunWith(RobolectricTestRunner::class)
class ChartbeatPluginTest {
    private val dart = DartSide { }

    @After
    fun close() = dart.close()

    @Test
    fun tracksAViewFromSetupToLeaving() {
        val view = mapOf("viewId" to "/news/story-1", "title" to "Story one",
            "sections" to listOf("news", "local"), "authors" to listOf("A. Writer"))
        // Every call in the sequence is answered "success true".
        assertEquals("success true", dart.call("chartbeat", "setupTracker", mapOf("accountId" to "12345", "siteId" to "news.example")))
        assertEquals("success true", dart.call("chartbeat", "trackView", view))
        assertEquals("success true", dart.call("chartbeat", "userInteracted"))
        assertEquals("success true", dart.call("chartbeat", "pauseTracker"))
        assertEquals("success true", dart.call("chartbeat", "userLeftView"))

        // The expected lines show three sends. The view send comes first with empty sections and
        // authors, the two later sends carry the lists given to trackView, and pauseTracker adds
        // no line of its own.
        val sent = ShadowLog.getLogsForTag("Chartbeat").map { it.msg }.filter { it.startsWith("send") }
        val state = "account=12345 site=news.example view=/news/story-1 title=Story one"
        assertEquals(listOf(
            "send view: $state sections=[] authors=[] anonymous=true",
            "send engaged: $state sections=[news, local] authors=[A. Writer] anonymous=true",
            "send left: $state sections=[news, local] authors=[A. Writer] anonymous=true"), sent)
    }

    @Test
    fun rejectsABlankAccountAndUnknownMethods() {
        // A whitespace-only accountId counts as empty and is answered with INVALID_ARGS. A method
        // the plugin does not handle is answered "not implemented".
        assertEquals("error INVALID_ARGS: Chartbeat accountId or siteId is empty",
            dart.call("chartbeat", "setupTracker", mapOf("accountId" to " ", "siteId" to "news.example")))
        assertEquals("not implemented", dart.call("chartbeat", "trackArticle"))
    }
}
