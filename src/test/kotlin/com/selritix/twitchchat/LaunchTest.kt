/*
 * Checks what a fresh launch of MainActivity sets up: the WebView settings and transparent
 * background, the bridge's player flag, a hidden zero-size video view and a live ExoPlayer. It
 * then checks that closing the page releases that player and leaves nothing on the main looper's
 * queue.
 */
package com.selritix.twitchchat

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LaunchTest {
    @Test
    fun launchConfiguresPageAndPlayerAndCloseReleasesThePlayer() {
        val page = Page()
        with(page.webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
        }
        assertEquals(Color.TRANSPARENT, page.shadow.backgroundColor)
        // The recorded value stays null unless the activity calls setWebContentsDebuggingEnabled,
        // so this passes only on an explicit false.
        assertEquals("release build allows no page debugging", false, RecordingWebView.contentsDebuggingEnabled)
        assertTrue(page.bridge.isNativePlayerAvailable())

        val texture = page.textureView
        assertEquals(View.GONE, texture.visibility)
        // The view is both GONE and zero-sized at launch, so it shows nothing until the page
        // places it.
        assertEquals(0, texture.layoutParams.width)
        assertEquals(0, texture.layoutParams.height)

        val player = page.player
        assertFalse(player.isReleased)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // A positive time means a delayed task is already queued right after launch; Robolectric
        // reports zero once the queue is empty.
        assertTrue(mainLooper.nextScheduledTaskTime > Duration.ZERO)
        page.close()
        assertTrue(player.isReleased)
        // Idling runs every due task, so a callback that rescheduled itself would still be queued
        // after this.
        mainLooper.idle()
        assertEquals("latency loop stopped", Duration.ZERO, mainLooper.nextScheduledTaskTime)
    }
}
