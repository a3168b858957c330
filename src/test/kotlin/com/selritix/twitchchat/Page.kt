package com.selritix.twitchchat

import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Keeps every script evaluated on the WebView; stock ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        var contentsDebuggingEnabled: Boolean? = null

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordContentsDebugging(enabled: Boolean) {
            contentsDebuggingEnabled = enabled
        }
    }
}

/**
 * Plays the page's part: launches MainActivity the way Android does, calls its TcoNative bridge
 * and reads the events that window.__tco.dispatch would receive. Needs RecordingWebView as a shadow.
 */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0)
        .let { root -> root as ViewGroup; (0 until root.childCount).map(root::getChildAt) }
        .filterIsInstance<WebView>().single()
    val shadow: RecordingWebView = Shadow.extract(webView)
    val bridge = shadow.getJavascriptInterface("TcoNative") as MainActivity.NativeBridge
    val player: ExoPlayer = MainActivity::class.java.getDeclaredField("exoPlayer")
        .apply { isAccessible = true }.get(activity) as ExoPlayer
    /** The video view, just behind the WebView. */
    val textureView: TextureView
        get() = (webView.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(webView) - 1) as TextureView }

    /** Each event as (name, JSON payload), in the order the page got them. */
    val events: List<Pair<String, String>>
        get() = shadow.scripts.map { script ->
            val match = Regex("""dispatch\('([^']*)', (.*)\)$""").find(script)!!
            match.groupValues[1] to match.groupValues[2]
        }

    fun names() = events.map { it.first }

    /**
     * Runs the main looper for [ms] of real time. ExoPlayer works on real threads while
     * Robolectric's clock is paused, so the clock moves on by as much time as really went by.
     */
    fun run(ms: Long, until: () -> Boolean = { false }) {
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (System.nanoTime() < end && !until()) {
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
    }

    /** Runs until the page gets [name], at most [ms]; returns its payload or null. */
    fun await(name: String, ms: Long = 10_000): String? {
        run(ms) { name in names() }
        return events.lastOrNull { it.first == name }?.second
    }

    fun close() = controller.pause().stop().destroy()
}
