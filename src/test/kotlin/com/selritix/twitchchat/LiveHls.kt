/*
 * One handler on the JDK HttpServer routes each request by path, builds the playlist text on the
 * fly and answers 404 to anything else. Closing stops the server at once, and `use` blocks in the
 * tests rely on that.
 */
package com.selritix.twitchchat

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant

/**
 * Serves HLS from 127.0.0.1 on a free port: /master.m3u8 lists video variants in unsorted order;
 * each variant's media playlist, when [live], slides along the clock with one-second segments stamped
 * with EXT-X-PROGRAM-DATE-TIME [shiftMs] from now; otherwise it is a fixed list with EXT-X-ENDLIST.
 */
class LiveHls(private val live: Boolean = true, private val shiftMs: Long = 0) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the default queue length.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/master.m3u8"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = when {
                path == "/master.m3u8" -> master()
                // Every variant path, v0.m3u8 through v7.m3u8, gets the same media playlist, so
                // all levels share one segment timeline.
                path.startsWith("/v") -> media()
                // Segment names start with "s", so they fall through to here and get an empty 200
                // body.
                path.endsWith(".ts") -> ""
                else -> null
            }?.toByteArray()
            // A path such as /missing.m3u8 gets a 404, and a length of -1 means no body is sent.
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    private fun master() = buildString {
        append("#EXTM3U\n")
        VARIANTS.forEachIndexed { i, variant ->
            append("#EXT-X-STREAM-INF:$variant,CODECS=\"avc1.64001f\"\nv$i.m3u8\n")
        }
    }

    private fun media() = buildString {
        // Live, the last segment is the previous whole second of the clock, so the window moves on
        // one segment per second. At 1000.7 s, last is 999 and first is 994, six segments. Not
        // live, it is always 24..29.
        val last = if (live) System.currentTimeMillis() / 1000 - 1 else 29
        val first = (last - 5).coerceAtLeast(0)
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        for (n in first..last) {
            // Each stamp is the segment's second plus shiftMs, so a shift of 3,600,000 puts every
            // stamp an hour ahead of the clock.
            if (live) append("#EXT-X-PROGRAM-DATE-TIME:${Instant.ofEpochMilli(n * 1000 + shiftMs)}\n")
            append("#EXTINF:1.0,\ns$n.ts\n")
        }
        if (!live) append("#EXT-X-ENDLIST\n")
    }

    override fun close() = server.stop(0)

    companion object {
        // The list is deliberately unsorted, and one entry has only a bandwidth, with no
        // resolution or frame rate.
        val VARIANTS = listOf(
            "BANDWIDTH=2000000,RESOLUTION=1280x720,FRAME-RATE=30.000",
            "BANDWIDTH=12000000,RESOLUTION=3840x2160,FRAME-RATE=60.000",
            "BANDWIDTH=800000",
            "BANDWIDTH=6000000,RESOLUTION=1920x1080,FRAME-RATE=59.940",
            "BANDWIDTH=1200000,RESOLUTION=854x480,FRAME-RATE=45.000",
            "BANDWIDTH=3000000,RESOLUTION=1280x720,FRAME-RATE=30.000",
            "BANDWIDTH=8000000,RESOLUTION=2560x1440,FRAME-RATE=42.000",
            "BANDWIDTH=4000000,RESOLUTION=1920x1080,FRAME-RATE=30.000",
        )
    }
}
