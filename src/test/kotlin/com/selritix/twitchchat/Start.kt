package com.selritix.twitchchat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: mvn -B test -Dtest=Start [-Durl=<HLS URL>] [-Dseconds=N]. Launches MainActivity, plays
 * the URL through TcoNative as the page does and prints each event the page gets, then closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class Start {
    @Test
    fun start() {
        val page = Page()
        val url = System.getProperty("url").orEmpty()
        if (url.isEmpty()) {
            println("isNativePlayerAvailable: ${page.bridge.isNativePlayerAvailable()}")
        } else {
            page.bridge.playNativeVideo(url, true)
            var printed = 0
            val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "15").toLong()
            while (System.currentTimeMillis() < end) {
                page.run(100)
                page.events.drop(printed).forEach { (name, json) -> println("$name $json") }
                printed = page.events.size
            }
        }
        page.close()
    }
}
