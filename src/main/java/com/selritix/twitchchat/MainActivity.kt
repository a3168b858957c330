/*
 * Hosts a web page and a native HLS video player together, with the player's TextureView placed
 * directly behind a transparent WebView so that video shows through the page. The page drives
 * everything through the TcoNative bridge: it starts, pauses, stops and seeks streams, picks video
 * tracks, positions the video rectangle, and controls orientation, picture-in-picture and external
 * browsing. Native events travel back through dispatchJs as calls to window.__tco.dispatch with a
 * JSON payload. These events cover player state, the sorted track list, errors, latency,
 * orientation and PiP changes. The ExoPlayer instance, the TextureView, the last video rectangle
 * and the PiP flags are shared state between the bridge and the activity callbacks, and they are
 * all touched on the UI thread except pipEligible.
 */
package com.selritix.twitchchat

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource

import org.json.JSONObject

class MainActivity : WryActivity() {

    private var exoPlayer: ExoPlayer? = null
    private var textureView: TextureView? = null
    private var page: WebView? = null
    private var lastPip = false
    private var pipEligible = false
    private var videoRect: Rect? = null

    /**
     * Polls on the main looper once a second, starting when the player is built and stopping only
     * in onDestroy.
     */
    private val latencyHandler = Handler(Looper.getMainLooper())
    /**
     * Reports the distance behind the live edge while playing. For example, an offset of 4200 ms
     * is sent as latency 4.2. A negative offset, which is what the player returns when it has no
     * live position, is not sent.
     */
    private val latencyRunnable = object : Runnable {
        override fun run() {
            val player = exoPlayer
            if (player != null && player.isPlaying) {
                val offsetMs = player.currentLiveOffset
                if (offsetMs >= 0) {
                    val latencySeconds = offsetMs / 1000.0
                    dispatchJs("player.latency", "{\"latency\":$latencySeconds}")
                }
            }
            // Reschedules itself even when nothing was sent, so polling carries on through pauses
            // and stream changes.
            latencyHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * When hidden, the system bars can still be brought back briefly by a swipe; showing them
     * restores them permanently.
     */
    fun setFullscreenMode(on: Boolean) {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (on) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Reports every configuration change as an orientation event, so the page may receive the same
     * landscape value again after a change that is not a rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        dispatchJs("orientation.change", "{\"landscape\":$landscape}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("tco", "MainActivity.onCreate start")
        super.onCreate(savedInstanceState)

        // The player is built here so it already exists when the bridge first calls into it;
        // initExoPlayer ignores any later calls.
        initExoPlayer()

        Log.i("tco", "MainActivity.onCreate end")
    }

    @Suppress("SetJavaScriptEnabled")
    override fun onWebViewCreate(webView: WebView) {
        Log.i("tco", "MainActivity.onWebViewCreate")
        page = webView

        // Remote inspection of the page is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        webView.settings.apply {
            // Lets page media start without a user tap, and allows mixed-content resources under
            // the compatibility rules.
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // The transparent background is what lets the TextureView behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Only methods marked @JavascriptInterface on NativeBridge become callable from the page.
        page?.addJavascriptInterface(nativeBridge, "TcoNative")

        // Defer TextureView attachment until the WebView is laid out
        webView.post { ensureTextureViewAttached() }
    }

    /**
     * Creates the TextureView once and inserts it into the view tree. It is created at 0x0 and
     * GONE, and stays that way until setVideoRect sizes it or playback makes it visible. Later
     * calls return early once the view has a parent, so repeated calls from the bridge are
     * harmless.
     */
    private fun ensureTextureViewAttached() {
        runOnUiThread {
            if (textureView == null) {
                textureView = TextureView(this).apply {
                    layoutParams = FrameLayout.LayoutParams(0, 0)
                    visibility = View.GONE
                }

                // The player renders into this view from now on; the binding is undone in
                // onDestroy before release.
                exoPlayer?.setVideoTextureView(textureView)
                exoPlayer?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }

            val tv = textureView ?: return@runOnUiThread

            if (tv.parent != null) return@runOnUiThread

            val webParent = page?.parent as? ViewGroup
            if (webParent != null) {
                // Inserting at the WebView's own index pushes the WebView up one slot, so the
                // video is drawn directly beneath it.
                val idx = webParent.indexOfChild(page!!)
                webParent.addView(tv, idx)
                Log.i("tco", "textureView attached behind webView at index $idx")
            } else {
                // Used only when the WebView has no parent yet; index 0 keeps the video underneath
                // whatever is added later.
                val content = findViewById<FrameLayout>(android.R.id.content)
                if (content != null) {
                    content.addView(tv, 0)
                    Log.i("tco", "textureView attached to android.R.id.content at index 0")
                } else {
                    (window.decorView as? ViewGroup)?.addView(tv, 0)
                    Log.i("tco", "textureView attached to decorView at index 0")
                }
            }
        }
    }

    /**
     * Builds the single player, registers its event listener and starts latency polling. It
     * returns at once if a player already exists, so calling it again neither creates a second
     * listener nor starts a second poll.
     */
    private fun initExoPlayer() {
        if (exoPlayer != null) return

        // The buffer targets a minimum of 15 s and a maximum of 50 s. It waits for 2.5 s of media
        // before starting and 5 s after a rebuffer, and buffered time takes priority over
        // byte-size limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,
                50_000,
                2_500,
                5_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // IDLE is not forwarded, so the page never receives an idle state.
                when (state) {
                    Player.STATE_BUFFERING -> {
                        Log.i("tco", "ExoPlayer STATE_BUFFERING")
                        dispatchJs("player.state", "{\"state\":\"buffering\"}")
                    }
                    Player.STATE_READY -> {
                        Log.i("tco", "ExoPlayer STATE_READY")
                        dispatchJs("player.state", "{\"state\":\"ready\"}")
                    }
                    Player.STATE_ENDED -> {
                        Log.i("tco", "ExoPlayer STATE_ENDED")
                        dispatchJs("player.state", "{\"state\":\"ended\"}")
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                Log.i("tco", "ExoPlayer onIsPlayingChanged isPlaying=$isPlaying")
                dispatchJs("player.playing", "{\"playing\":$isPlaying}")
            }

            override fun onRenderedFirstFrame() {
                Log.i("tco", "ExoPlayer onRenderedFirstFrame")
                dispatchJs("player.firstFrame", "{}")
            }

            // Rebuilds the list of selectable video tracks whenever the available tracks change.
            // Each track gets a label: rates of 45 fps or more are labelled 60, rates from 40 to
            // 44 keep their own number, and lower or unknown rates get no suffix. For example, a
            // 1080-line track at 59.94 fps becomes 1080p60, a 2160-line track at 30 fps becomes
            // 4K, and a 720-line track at 42 fps becomes 720p42.
            override fun onTracksChanged(tracks: Tracks) {
                val sorted = mutableListOf<ActiveTrack>()
                for (i in 0 until tracks.groups.size) {
                    val group = tracks.groups[i]
                    if (group.type == C.TRACK_TYPE_VIDEO) {
                        for (j in 0 until group.length) {
                            val format = group.getTrackFormat(j)
                            // An unknown frame rate is reported as a non-positive value, so it is
                            // treated as 0.
                            val fpsVal = if (format.frameRate > 0) Math.round(format.frameRate) else 0
                            val fpsLabel = if (fpsVal >= 45) "60" else if (fpsVal >= 40) "$fpsVal" else ""
                            val resLabel = when {
                                format.height >= 2160 -> "4K$fpsLabel"
                                format.height >= 1440 -> "2K$fpsLabel"
                                format.height > 0 -> "${format.height}p$fpsLabel"
                                else -> "Auto"
                            }
                            sorted.add(ActiveTrack(i, j, format.height, format.frameRate, format.bitrate, resLabel))
                        }
                    }
                }

                // Highest resolution first, then highest frame rate, then highest bitrate
                sorted.sortWith(
                    compareByDescending<ActiveTrack> { it.height }
                        .thenByDescending { it.frameRate }
                        .thenByDescending { it.bitrate }
                )
                // The position in this sorted list is the index the page sends back to
                // setNativeTrack. The groupIndex and trackIndex inside each entry map that index
                // back to the player's tracks.
                activeVideoTracks = sorted

                // Builds the JSON by hand; index is the sorted position, not the player's own
                // track index.
                val sb = StringBuilder("[")
                for (j in activeVideoTracks.indices) {
                    val st = activeVideoTracks[j]
                    if (j > 0) sb.append(",")
                    sb.append("{")
                    sb.append("\"index\":$j,")
                    sb.append("\"height\":${st.height},")
                    sb.append("\"frameRate\":${st.frameRate},")
                    sb.append("\"bitrate\":${st.bitrate},")
                    sb.append("\"name\":\"${st.name}\"")
                    sb.append("}")
                }
                sb.append("]")
                Log.i("tco", "onTracksChanged dispatched sorted levels: ${sb}")
                dispatchJs("player.levels", "{\"levels\":$sb}")
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("tco", "ExoPlayer error: ${error.message}", error)
                val rawMsg = error.message ?: "Playback error"
                // quote wraps the message in double quotes and escapes it, so it can be placed
                // into the JavaScript source as a string literal.
                val safeMsg = JSONObject.quote(rawMsg)
                dispatchJs("player.error", "{\"message\":$safeMsg}")
            }
        })

        exoPlayer = player
        latencyHandler.post(latencyRunnable)
    }

    /**
     * Runs the page's dispatcher on the UI thread, as the WebView requires. The event name goes
     * inside single quotes and payloadJson is inserted as-is, so callers must pass valid JSON. The
     * leading existence check means nothing happens if the page has not defined window.__tco yet.
     */
    fun dispatchJs(event: String, payloadJson: String = "{}") {
        runOnUiThread {
            page?.evaluateJavascript(
                "window.__tco&&window.__tco.dispatch('$event', $payloadJson)",
                null
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While in PiP the back key is consumed and ignored.
            if (isInPictureInPictureMode) return true

            // Outside PiP, back is passed to the page as a navigation to this URL. The key is
            // consumed, so the default back handling that would close the activity never runs.
            page?.loadUrl("tco://back")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Before Android 12, PiP has to be entered manually when the user leaves. From Android 12
        // on, buildPipParams sets auto-enter instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPipMode()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        notifyPip(isInPictureInPictureMode)
    }

    @Deprecated("Deprecated in Java")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        notifyPip(isInPictureInPictureMode)
    }

    /**
     * Both PiP overloads call this, so lastPip ensures one pip.enter or pip.exit event per real
     * change, even if both overloads fire.
     */
    private fun notifyPip(on: Boolean) {
        if (lastPip == on) return
        lastPip = on
        dispatchJs(if (on) "pip.enter" else "pip.exit")
    }

    /**
     * Enters PiP only on Android 8 or later, only when the page has marked the content eligible,
     * and only when not already in PiP. A failure from the system is logged instead of being
     * thrown.
     */
    fun enterPipMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (!pipEligible) return
        if (isInPictureInPictureMode) return
        try {
            enterPictureInPictureMode(buildPipParams())
        } catch (e: Exception) {
            Log.w("tco", "PiP: ${e.message}")
        }
    }

    /**
     * Uses the last video rectangle from setVideoRect as the source hint and derives the aspect
     * ratio from it, clamped. With no usable rectangle, it falls back to 16:9. From Android 12 on,
     * auto-enter follows pipEligible and seamless resizing is turned on.
     */
    private fun buildPipParams(): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        val rect = videoRect
        if (rect != null && rect.width() > 0 && rect.height() > 0) {
            builder.setSourceRectHint(rect)
            builder.setAspectRatio(clampedRational(rect.width(), rect.height()))
        } else {
            builder.setAspectRatio(Rational(16, 9))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(pipEligible)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    /**
     * Pushes updated PiP parameters so that auto-enter and the source hint follow the latest
     * rectangle and eligibility. Errors are deliberately ignored.
     */
    private fun applyPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            setPictureInPictureParams(buildPipParams())
        } catch (_: Exception) {}
    }

    /**
     * This caps the ratio at 2.39:1 either way. Sizes are floored at 1 to avoid dividing by zero.
     * For example, 1000x300 (3.33) becomes 1000:419, and 300x1000 becomes 419:1000.
     * Rounding up keeps the result within the cap, which the system enforces.
     */
    private fun clampedRational(w: Int, h: Int): Rational {
        var num = w.coerceAtLeast(1)
        var den = h.coerceAtLeast(1)
        val ratio = num.toDouble() / den.toDouble()
        // Ratios inside the limits are passed through unchanged; for example, 1920x1080 stays
        // 1920:1080.
        when {
            ratio > 2.39 -> den = Math.ceil(num.toDouble() / 2.39).toInt().coerceAtLeast(1)
            ratio < 1.0 / 2.39 -> num = Math.ceil(den.toDouble() / 2.39).toInt().coerceAtLeast(1)
        }
        return Rational(num, den)
    }

    override fun onDestroy() {
        // Polling stops first so the runnable cannot read the player after it is released. The
        // surface is unbound before release, and both fields are nulled so that later bridge calls
        // become no-ops.
        latencyHandler.removeCallbacks(latencyRunnable)
        exoPlayer?.clearVideoTextureView(textureView)
        exoPlayer?.release()
        exoPlayer = null
        textureView = null
        super.onDestroy()
    }

    /**
     * One selectable video track: its position in the player's track groups, its format values,
     * and the label shown by the page.
     */
    data class ActiveTrack(
        val groupIndex: Int,
        val trackIndex: Int,
        val height: Int,
        val frameRate: Float,
        val bitrate: Int,
        val name: String
    )

    /**
     * Replaced as a whole on each track change. setNativeTrack reads it on the UI thread, and
     * player callbacks also run there because the player was built on the main looper.
     */
    private var activeVideoTracks: MutableList<ActiveTrack> = mutableListOf()

    /** JavaScript bridge: window.TcoNative.* */
    inner class NativeBridge {

        @JavascriptInterface
        fun playNativeVideo(url: String, lowLatency: Boolean) {
            runOnUiThread {
                try {
                    Log.i("tco", "playNativeVideo called: url=$url lowLatency=$lowLatency")
                    // Both calls do nothing if the player and view already exist.
                    initExoPlayer()

                    ensureTextureViewAttached()

                    val player = exoPlayer ?: return@runOnUiThread

                    val liveConfig = MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(if (lowLatency) 3000L else 6000L)
                        .setMinOffsetMs(1500L)
                        .setMaxOffsetMs(if (lowLatency) 6000L else 10000L)
                        .setMinPlaybackSpeed(0.97f)
                        .setMaxPlaybackSpeed(1.05f)
                        .build()

                    val mediaItem = MediaItem.Builder()
                        .setUri(Uri.parse(url))
                        .setLiveConfiguration(liveConfig)
                        .build()

                    val dataSourceFactory = DefaultHttpDataSource.Factory()
                        .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(15_000)

                    val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem)

                    player.setMediaSource(mediaSource)
                    player.prepare()
                    player.play()

                    // The view is shown even if setVideoRect has not been called yet, in which
                    // case it may still be 0x0.
                    textureView?.visibility = View.VISIBLE
                } catch (e: Exception) {
                    Log.e("tco", "playNativeVideo error: ${e.message}", e)
                }
            }
        }

        @JavascriptInterface
        fun pauseNativeVideo() {
            runOnUiThread { exoPlayer?.pause() }
        }

        @JavascriptInterface
        fun resumeNativeVideo() {
            runOnUiThread { exoPlayer?.play() }
        }

        @JavascriptInterface
        fun stopNativeVideo() {
            runOnUiThread {
                exoPlayer?.stop()
                // Hiding the view uncovers the page background. The player keeps its current
                // stream and could be prepared again.
                textureView?.visibility = View.GONE
            }
        }

        @JavascriptInterface
        fun setNativeVolume(volume: Float) {
            // Values outside 0..1 are clamped; for example, 1.5 becomes 1 and -0.2 becomes 0.
            runOnUiThread { exoPlayer?.volume = volume.coerceIn(0f, 1f) }
        }

        /** Seek to the default live position. */
        @JavascriptInterface
        fun seekNativeToLive() {
            runOnUiThread {
                val ep = exoPlayer ?: return@runOnUiThread
                ep.seekToDefaultPosition()
                ep.play()
                Log.i("tco", "seekNativeToLive: sought to default live position")
            }
        }

        @JavascriptInterface
        fun setNativeTrack(index: Int) {
            runOnUiThread {
                val ep = exoPlayer ?: return@runOnUiThread
                if (index == -1) {
                    val params = ep.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                    ep.trackSelectionParameters = params
                    Log.i("tco", "setNativeTrack: selected Auto (-1)")
                } else if (index >= 0 && index < activeVideoTracks.size) {
                    val targetTrack = activeVideoTracks[index]
                    val tracks = ep.currentTracks
                    if (targetTrack.groupIndex < tracks.groups.size) {
                        val trackGroup = tracks.groups[targetTrack.groupIndex]
                        val params = ep.trackSelectionParameters.buildUpon()
                            .setOverrideForType(
                                TrackSelectionOverride(trackGroup.mediaTrackGroup, targetTrack.trackIndex)
                            )
                            .build()
                        ep.trackSelectionParameters = params
                        Log.i("tco", "setNativeTrack: selected #$index (${targetTrack.name}) group=${targetTrack.groupIndex} track=${targetTrack.trackIndex}")
                    }
                }
            }
        }

        @JavascriptInterface
        fun enterPip() {
            runOnUiThread { enterPipMode() }
        }

        @JavascriptInterface
        fun setVideoRect(left: Int, top: Int, width: Int, height: Int) {
            runOnUiThread {
                ensureTextureViewAttached()

                val density = resources.displayMetrics.density
                val px = { dp: Int -> (dp * density).toInt() }
                val l = px(left)
                val t = px(top)
                val w = px(width)
                val h = px(height)

                Log.i("tco", "setVideoRect called: l=$l t=$t w=$w h=$h density=$density")

                // Also serves as the PiP source hint and aspect ratio, expressed in the same pixel
                // coordinates.
                videoRect = Rect(l, t, l + w, t + h)

                textureView?.let { tv ->
                    val lp = tv.layoutParams as? ViewGroup.MarginLayoutParams
                    if (lp != null) {
                        lp.width = w
                        lp.height = h
                        lp.leftMargin = l
                        lp.topMargin = t
                        tv.layoutParams = lp
                    } else {
                        tv.layoutParams = FrameLayout.LayoutParams(w, h).apply {
                            leftMargin = l
                            topMargin = t
                        }
                    }
                    tv.visibility = View.VISIBLE
                    tv.requestLayout()
                }

                applyPipParams()
            }
        }

        @JavascriptInterface
        fun setPipEligible(on: Boolean) {
            pipEligible = on
            runOnUiThread { applyPipParams() }
        }

        @JavascriptInterface
        fun setOrientation(mode: String) {
            runOnUiThread {
                when (mode.lowercase()) {
                    "landscape" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        setFullscreenMode(true)
                    }
                    "portrait" -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        setFullscreenMode(false)
                    }
                    else -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        setFullscreenMode(false)
                    }
                }
            }
        }

        @JavascriptInterface
        fun openBrowser(url: String) {
            runOnUiThread {
                try {
                    val uri = Uri.parse(url)

                    val customTabsIntent = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setDefaultColorSchemeParams(
                            CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(Color.parseColor("#9147ff"))
                                .build()
                        )
                        .build()

                    val pm = packageManager
                    // The URI is only a probe used to list the installed apps that handle http
                    // links.
                    val checkIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))

                    val resolveInfos: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // MATCH_ALL lists every handler, not just the default one.
                        pm.queryIntentActivities(checkIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
                    } else {
                        @Suppress("DEPRECATION")
                        pm.queryIntentActivities(checkIntent, 0)
                    }

                    var customPkg: String? = resolveInfos.mapNotNull { it.activityInfo?.packageName }.find {
                        !it.contains("twitch", ignoreCase = true) &&
                        (it.contains("chrome", ignoreCase = true) ||
                         it.contains("browser", ignoreCase = true) ||
                         it.contains("firefox", ignoreCase = true) ||
                         it.contains("opera", ignoreCase = true) ||
                         it.contains("edge", ignoreCase = true) ||
                         it.contains("brave", ignoreCase = true) ||
                         it.contains("samsung", ignoreCase = true))
                    }

                    if (customPkg == null) {
                        customPkg = resolveInfos.mapNotNull { it.activityInfo?.packageName }.find {
                            !it.contains("twitch", ignoreCase = true)
                        }
                    }

                    if (customPkg != null) {
                        customTabsIntent.intent.setPackage(customPkg)
                    }
                    // The launch uses a new task, so the tab does not open on top of this
                    // activity's task.
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    customTabsIntent.launchUrl(this@MainActivity, uri)
                } catch (e: Exception) {
                    Log.w("tco", "CustomTabs launch failed, fallback: ${e.message}")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    } catch (e2: Exception) {
                        Log.w("tco", "Fallback openBrowser failed: ${e2.message}")
                    }
                }
            }
        }

        @JavascriptInterface
        fun isNativePlayerAvailable(): Boolean = true
    }

    /**
     * Created along with the activity, so it already exists by the time onWebViewCreate registers
     * it with the WebView.
     */
    private val nativeBridge = NativeBridge()
}
