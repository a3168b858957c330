/*
 * Plays LiveHls streams through the TcoNative bridge and checks both the events the page gets and
 * the ExoPlayer's own state. JUnit builds a new instance for each test, so each test gets its own
 * server and launched page. tearDown closes the page before stopping the server.
 */
package com.selritix.twitchchat

import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerTest {
    private val hls = LiveHls()
    private val page = Page()

    @After
    fun tearDown() {
        page.close()
        hls.close()
    }

    private fun playLive() {
        page.bridge.playNativeVideo(hls.url, true)
        // await returns the last payload with that name, or null if it never arrives within ten
        // seconds.
        assertEquals("{\"playing\":true}", page.await("player.playing"))
    }

    @Test
    fun playsLiveStreamWithSortedNamedLevelsAndLatency() {
        playLive()
        page.run(3500)
        val names = page.names()
        // The expected order is buffering, then the level list, then ready, then playing.
        assertEquals(listOf("player.state", "player.levels", "player.state", "player.playing"), names.take(4))
        assertEquals(listOf("{\"state\":\"buffering\"}", "{\"state\":\"ready\"}"),
            page.events.filter { it.first == "player.state" }.map { it.second })

        val levels = JSONObject(page.events[1].second).getJSONArray("levels")
        // The bandwidth-only variant is left out, so seven named levels plus Auto make eight.
        // Levels run from the tallest resolution down: 2160, 1440, 1080, 1080, 720, 720, 480. At
        // equal height, 1080p60 comes before plain 1080p.
        assertEquals(listOf("4K60", "2K42", "1080p60", "1080p", "720p", "720p", "480p60", "Auto"),
            levels.objects().map { it.getString("name") })
        // The two 720p levels share a name, and the higher bitrate comes first.
        assertEquals(listOf(3000000, 2000000), levels.objects().drop(4).take(2).map { it.getInt("bitrate") })
        // Each index is the level's place in this sorted list, not its place in the master
        // playlist, and setNativeTrack takes these indices.
        assertEquals((0..7).toList(), levels.objects().map { it.getInt("index") })

        val latencies = page.events.filter { it.first == "player.latency" }
            .map { JSONObject(it.second).getDouble("latency") }
        // About one latency event per second over 3.5 s, with room for timer jitter.
        assertTrue("latency each second: $latencies", latencies.size in 2..4)
        // The stamps follow the clock, so the latency is the player's distance behind the live
        // edge, in seconds.
        assertTrue(latencies.all { it > 1.0 && it < 10.0 })
    }

    @Test
    fun missingStreamGivesErrorWithMessage() {
        page.bridge.playNativeVideo(hls.url.replace("master", "missing"), true)
        val error = page.await("player.error")!!
        // No levels event appears, because the master playlist fetch itself fails.
        assertEquals(listOf("player.state", "player.error"), page.names())
        assertEquals("{\"state\":\"buffering\"}", page.events[0].second)
        assertEquals("Source error", JSONObject(error).getString("message"))
    }

    @Test
    fun unknownOrNegativeLiveOffsetSendsNoLatency() {
        // The first stream has no program date times, so its offset is unknown; the second is
        // stamped an hour ahead, so its offset is negative. Both are played on the same page in
        // turn.
        for (stream in listOf(LiveHls(live = false), LiveHls(shiftMs = 3_600_000))) {
            stream.use {
                page.bridge.playNativeVideo(it.url, true)
                page.await("player.playing")
                page.run(2500)
                assertTrue(page.player.isPlaying)
                assertFalse(page.names().toString(), "player.latency" in page.names())
            }
        }
    }

    @Test
    fun pauseResumeVolumeSeekToLiveAndStop() {
        playLive()
        page.bridge.pauseNativeVideo()
        assertEquals("{\"playing\":false}", page.events.last().second)
        page.bridge.resumeNativeVideo()
        assertEquals("{\"playing\":true}", page.events.last().second)

        // Volume is clamped to 0..1, so 2 becomes 1, -0.5 becomes 0, and 0.25 is kept.
        for ((asked, set) in listOf(2f to 1f, -0.5f to 0f, 0.25f to 0.25f)) {
            page.bridge.setNativeVolume(asked)
            assertEquals(set, page.player.volume)
        }

        page.bridge.pauseNativeVideo()
        // Seeking to the start of the six-second window puts the player more than 5 s behind live.
        page.player.seekTo(0)
        page.run(300)
        assertTrue(page.player.currentLiveOffset > 5000)
        page.bridge.seekNativeToLive()
        page.run(300)
        // The player was paused before the seek, so seekNativeToLive must also resume it.
        assertTrue(page.player.isPlaying)
        assertTrue(page.player.currentLiveOffset < 4500)

        assertEquals(View.VISIBLE, page.textureView.visibility)
        page.bridge.stopNativeVideo()
        assertEquals(Player.STATE_IDLE, page.player.playbackState)
        assertEquals(View.GONE, page.textureView.visibility)
    }

    @Test
    fun setNativeTrackPinsTheListedLevel() {
        playLive()
        fun pinned() = page.player.trackSelectionParameters.overrides.values
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .map { it.mediaTrackGroup.getFormat(it.trackIndices.single()).bitrate }

        // Index 2 in the sorted list is 1080p60, at 6000000.
        page.bridge.setNativeTrack(2)
        assertEquals(listOf(6000000), pinned())
        // 8 is past the last index, 7, and -2 is negative; neither one changes the pin.
        page.bridge.setNativeTrack(8)
        page.bridge.setNativeTrack(-2)
        assertEquals(listOf(6000000), pinned())
        // Index 5 is the second 720p level, at 2000000.
        page.bridge.setNativeTrack(5)
        assertEquals(listOf(2000000), pinned())
        // -1 removes every video override, which returns selection to automatic.
        page.bridge.setNativeTrack(-1)
        assertEquals(emptyList<Int>(), pinned())
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
