/*
 * Checks that contentAuthorizationPipeline, given a ContentAuthorizer, turns a PlatformAsset into
 * its authorization token when awaited.
 */
package com.ixletor.vstb7.platform.playback

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.PlatformServerFixture
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerCreationPipelineTest {
    private val fixture = PlatformServerFixture()

    @After
    fun tearDown() = fixture.close()

    @Test
    fun contentAuthorizationPipelineTurnsAnAssetIntoItsToken() = runBlocking {
        // Built only so a platform authorizer exists before the content authorizer is used; the
        // fixture's close() disposes it.
        fixture.platformAuthorizer()
        val pipeline = contentAuthorizationPipeline(fixture.contentAuthorizer(), null)

        val token = (pipeline.await(PlatformAsset("news-clip-1", MediaType.HLS, ConsumptionType.VOD, "episode"))
            as Result.Success).value

        assertEquals("news-clip-1", token.contentID)
        // An HLS asset yields master.m3u8, where the same route for DASH yields manifest.mpd.
        assertEquals("${fixture.baseUrl}/media/news-clip-1/master.m3u8", token.contentURL)
    }
}
