/*
 * Checks MainActivity's window behaviour as the bridge drives it: placing the video,
 * picture-in-picture parameters and events, orientation requests, browser launches and the back
 * key. RecordingActivity keeps each PictureInPictureParams, so tests can read the latest one.
 * Every test gets a freshly launched Page.
 */
package com.selritix.twitchchat

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** Keeps the picture-in-picture parameters the activity hands to the system. */
@Implements(Activity::class)
class RecordingActivity : ShadowActivity() {
    /**
     * Entries are kept in call order, and the tests read the last one.
     */
    val pipParams = mutableListOf<PictureInPictureParams>()

    @Implementation
    fun setPictureInPictureParams(params: PictureInPictureParams) {
        // Recorded only; super is not called.
        pipParams.add(params)
    }

    @Implementation
    override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
        pipParams.add(params)
        // Calling super lets the shadow track the mode, so isInPictureInPictureMode turns true.
        return super.enterPictureInPictureMode(params)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordingActivity::class])
class WindowTest {
    private val page = Page()
    /**
     * The cast works only because RecordingActivity is listed in this class's shadows.
     */
    private val shadowActivity get() = shadowOf(page.activity) as RecordingActivity

    @Test
    @Config(qualifiers = "420dpi")
    fun setVideoRectPlacesVideoInPixels() {
        // At 420dpi the density is 2.625, and the expected values drop the fraction: 10→26.25→26,
        // 20→52.5→52, 100→262.5→262, 50→131.25→131.
        page.bridge.setVideoRect(10, 20, 100, 50)
        val params = page.textureView.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(26, 52, 262, 131), listOf(params.leftMargin, params.topMargin, params.width, params.height))
        assertEquals(View.VISIBLE, page.textureView.visibility)
        // The hint is left, top, left+width, top+height, which gives 26+262=288 and 52+131=183.
        assertEquals(Rect(26, 52, 288, 183), shadowActivity.pipParams.last().sourceRectHint)
    }

    @Test
    fun enterPipNeedsEligibilityAndPageGetsOneEventPerChange() {
        // Without eligibility, enterPip leaves the activity out of picture-in-picture.
        page.bridge.enterPip()
        assertFalse(page.activity.isInPictureInPictureMode)
        page.bridge.setPipEligible(true)
        page.bridge.enterPip()
        assertTrue(page.activity.isInPictureInPictureMode)

        // Repeated calls with the same state give one event each, so two trues and two falses
        // yield only pip.enter and pip.exit.
        for (on in listOf(true, true, false, false)) page.activity.onPictureInPictureModeChanged(on, Configuration())
        assertEquals(listOf("pip.enter", "pip.exit"), page.names())
    }

    @Test
    fun pipParamsFollowEligibilityAndCapTheAspectRatio() {
        val params = shadowActivity.pipParams
        page.bridge.setPipEligible(true)
        // With no video rect set yet, the ratio is 16:9.
        assertEquals(Rational(16, 9), params.last().aspectRatio)
        assertTrue(params.last().isAutoEnterEnabled)
        val ratio = { width: Int, height: Int ->
            page.bridge.setVideoRect(0, 0, width, height)
            params.last().aspectRatio!!.toFloat()
        }
        // 1000:300 is about 3.33 and gets capped to about 2.39:1. The platform accepts
        // picture-in-picture ratios only between 1:2.39 and 2.39:1.
        assertTrue(ratio(1000, 300) in 2.38f..2.39f)
        // A tall rect is capped at the other end, about 1:2.39.
        assertTrue(1 / ratio(300, 1000) in 2.38f..2.39f)
        // A ratio inside the range is kept exactly.
        assertEquals(4 / 3f, ratio(400, 300))
        // A zero-size rect falls back to 16:9.
        page.bridge.setVideoRect(0, 0, 0, 0)
        assertEquals(Rational(16, 9), params.last().aspectRatio)
        page.bridge.setPipEligible(false)
        // Turning eligibility off also turns auto-enter off.
        assertFalse(params.last().isAutoEnterEnabled)
    }

    @Test
    fun setOrientationAndConfigurationChange() {
        for ((mode, orientation) in listOf(
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "auto" to ActivityInfo.SCREEN_ORIENTATION_USER,
        )) {
            page.bridge.setOrientation(mode)
            // The mode string is the failure message, so a failure names the mode that went wrong.
            assertEquals(mode, orientation, page.activity.requestedOrientation)
        }
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            page.activity.window.insetsController!!.systemBarsBehavior)
        // A copy of the current configuration set to landscape is delivered as a configuration
        // change.
        page.controller.configurationChange(
            Configuration(page.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals("orientation.change" to "{\"landscape\":true}", page.events.last())
    }

    @Test
    fun openBrowserStartsCustomTabInChosenPackage() {
        // Browser handlers are looked up with a bare http VIEW intent, and each loop adds one more
        // handler for it.
        val query = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        val packageManager = shadowOf(page.activity.packageManager)
        val url = "https://example.org/a?b=c"
        // With only the first package the intent gets no package. With the second added, that
        // package is chosen. Once the third joins, it wins over the second.
        for ((handler, chosen) in listOf(
            "tv.twitch.browser" to null,
            "org.example.viewer" to "org.example.viewer",
            "com.android.chrome" to "com.android.chrome",
        )) {
            packageManager.addResolveInfoForIntent(query, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = handler; name = "$handler.Main" }
            })
            page.bridge.openBrowser(url)
            val intent = shadowOf(page.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertEquals(chosen, intent.`package`)
            // The light scheme's toolbar colour is checked on every launch.
            assertEquals(Color.parseColor("#9147ff"),
                CustomTabsIntent.getColorSchemeParams(intent, CustomTabsIntent.COLOR_SCHEME_LIGHT).toolbarColor)
        }
    }

    @Test
    fun openBrowserFallsBackToBrowsableView() {
        val url = "https://example.org/"
        // With no handler for the bare http query, opening falls back to a browsable VIEW of the
        // URL itself.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(page.activity.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example"; name = "org.example.Main" }
        })
        // With checks on, starting an activity that nothing resolves throws, so the intent that
        // starts must be the resolvable one.
        shadowOf(page.activity.application).checkActivities(true)
        page.bridge.openBrowser(url)
        val intent = shadowOf(page.activity).nextStartedActivity
        assertTrue(intent.filterEquals(view))
        // There is no session extra, so this is a plain view and not a custom tab.
        assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun backLoadsTcoBackAndIsConsumedInPip() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertTrue(page.activity.dispatchKeyEvent(back))
        assertEquals("tco://back", page.shadow.lastLoadedUrl)

        // A second page is used so that lastLoadedUrl starts empty. In picture-in-picture, back is
        // consumed but no URL is loaded.
        val inPip = Page()
        inPip.bridge.setPipEligible(true)
        inPip.bridge.enterPip()
        assertTrue(inPip.activity.dispatchKeyEvent(back))
        assertNull(inPip.shadow.lastLoadedUrl)
    }
}
