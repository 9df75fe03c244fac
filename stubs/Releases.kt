/*
 * Stand-in for yt-dlp's release server (tests and start only), reached through stubs.https.Handler.
 * Any path ending in /releases/latest answers the latest release: tag_name and name are what the
 * served yt-dlp reports with --version, and its one asset, "yt-dlp", is downloaded from /yt-dlp.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object Releases {
    private var server: HttpServer? = null

    /** Serves ytdlp on this machine and points the property stubs.releases at it. */
    fun start(ytdlp: File) {
        val tag = ProcessBuilder("python3", ytdlp.path, "--version").start()
            .inputStream.bufferedReader().readText().trim()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val at = "${s.address.hostString}:${s.address.port}"
        s.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = when {
                path.endsWith("/releases/latest") -> ("{\"tag_name\":\"$tag\",\"name\":\"yt-dlp $tag\"," +
                    "\"assets\":[{\"name\":\"yt-dlp\",\"browser_download_url\":\"http://$at/yt-dlp\"}]}").toByteArray()
                path == "/yt-dlp" -> ytdlp.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        s.start()
        server = s
        System.setProperty("stubs.releases", at)
    }

    fun stop() {
        System.clearProperty("stubs.releases")
        server?.stop(0)
        server = null
    }
}
