package com.peltarix.telechargeur

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * What the tests and the start share: the installer's and the system's parts under Robolectric, and
 * one local web server on this machine for the links.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<DlService>? = null

    init {
        // Comme l'installeur : le Python des stubs dans le dossier des bibliothèques natives.
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        DlBus.publish(DlBus.State(DlBus.Phase.IDLE, 0, "", "", ""))
    }

    /** Starts MainActivity with the launcher's intent and waits for the engine jobs of onCreate. */
    fun launch(): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        waitUntil { c.get().findViewById<View>(R.id.btnEngine).isEnabled }
        return c
    }

    /** Runs the main looper, which the worker threads post to, until cond holds. */
    fun waitUntil(cond: () -> Boolean) {
        var n = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(n++ < 3000) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Types url, taps Analyze and waits for the result. */
    fun analyse(a: MainActivity, url: String) {
        a.findViewById<TextView>(R.id.etUrl).text = url
        a.click(R.id.btnAnalyze)
        waitUntil { a.findViewById<View>(R.id.btnAnalyze).isEnabled }
    }

    /** Taps button, hands the intent to the service and waits until the status reads what done says. */
    fun tap(a: MainActivity, button: Int, done: (String) -> Boolean): DlService {
        a.click(button)
        val s = deliver()
        waitUntil { done(a.text(R.id.tvStatus)) }
        return s
    }

    /** Taps Download, hands the intent to the service and waits for the first percent. */
    fun downloadUntilProgress(a: MainActivity) {
        a.click(R.id.btnDownload)
        deliver()
        waitUntil { a.findViewById<ProgressBar>(R.id.pbProgress).progress > 0 }
    }

    /** Hands each intent that startForegroundService recorded to DlService, as the system would. */
    fun deliver(): DlService {
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: return service!!.get()
            val c = service
            if (c == null || shadowOf(c.get()).isStoppedBySelf) service = Robolectric.buildService(DlService::class.java, i).create()
            else c.withIntent(i)
            service!!.startCommand(0, 1)
        }
    }

    /** The yt-dlp that the library ships, as a file. */
    fun shippedYtdlp(): File = File(app.cacheDir, "yt-dlp-served").apply {
        app.resources.openRawResource(com.yausername.youtubedl_android.R.raw.ytdlp).use { i -> outputStream().use { i.copyTo(it) } }
    }

    /** Bytes saved under name in the public Downloads. */
    fun downloaded(name: String): ByteArray {
        val uri = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
        app.contentResolver.query(uri, arrayOf("_id"), "_display_name = ?", arrayOf(name), null)!!.use {
            check(it.moveToFirst()) { "$name not in Downloads" }
            return app.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(uri, it.getLong(0)))!!.use { s -> s.readBytes() }
        }
    }
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

fun MainActivity.formats() = findViewById<Spinner>(R.id.spFormat).let { sp -> (0 until sp.count).map { sp.getItemAtPosition(it) } }

/**
 * Local web server for the links: an HLS master playlist (/master.m3u8) whose variants /v<n>.m3u8
 * have two 10 s segments /s<n>_<k>.ts, and BLOB under any other path ending in .bin or .mp4: as a
 * video for .mp4, else as a page that the engine can't read. Under /hold/, each GET without Range
 * but the first sends half of BLOB, then the rest 3 s later: a pause or cancel comes in between
 * (the JVM's HttpURLConnection disconnects once the blocked read returns). A Range gets 206,
 * unless the path holds "norange". Unknown paths give 404. Each request's Range and Cookie are kept.
 */
class Web {
    val blob = "<!DOCTYPE html>".toByteArray() + ByteArray(3_000_000) { (it * 31 % 251).toByte() }
    val requests = CopyOnWriteArrayList<Triple<String, String?, String?>>()
    private val seen = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://${server.address.hostString}:${server.address.port}"

    /** Variant n of master.m3u8: RESOLUTION, BANDWIDTH, CODECS. */
    var variants = listOf(
        Triple("640x360", 800_000, "avc1.4d401f,mp4a.40.2"),
        Triple("1280x720", 1_500_000, "avc1.4d401f,mp4a.40.2"),
        Triple("1280x720", 900_000, "avc1.4d401f,mp4a.40.2"),
        Triple("1920x1080", 3_000_000, "avc1.4d401f"))

    fun segment(n: Int, k: Int) = ByteArray(4000) { (n * 7 + k * 13 + it).toByte() }

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val range = ex.requestHeaders.getFirst("Range")
            requests.add(Triple(path, range, ex.requestHeaders.getFirst("Cookie")))
            val seg = Regex("/s(\\d+)_(\\d+)\\.ts").matchEntire(path)
            val body = when {
                path == "/master.m3u8" -> ("#EXTM3U\n" + variants.withIndex().joinToString("") { (n, v) ->
                    "#EXT-X-STREAM-INF:BANDWIDTH=${v.second},${if (v.first.isEmpty()) "" else "RESOLUTION=${v.first},"}" +
                        "CODECS=\"${v.third}\"\nv$n.m3u8\n" }).toByteArray()
                path.matches(Regex("/v\\d+\\.m3u8")) -> { val n = path.drop(2).substringBefore('.')
                    "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\ns${n}_0.ts\n#EXTINF:10,\ns${n}_1.ts\n#EXT-X-ENDLIST\n".toByteArray() }
                seg != null -> segment(seg.groupValues[1].toInt(), seg.groupValues[2].toInt())
                path.endsWith(".bin") || path.endsWith(".mp4") -> blob
                else -> null
            }
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", if (path.endsWith(".mp4")) "video/mp4" else "text/html")
            val hold = path.startsWith("/hold/") && range == null && !synchronized(seen) { seen.add(path) }
            val from = if (range != null && "norange" !in path) range.removePrefix("bytes=").substringBefore('-').toInt() else 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            try {
                ex.responseBody.use { out ->
                    var at = from
                    if (hold) {
                        at = body.size / 2
                        out.write(body, 0, at); out.flush()
                        Thread.sleep(3000)
                    }
                    out.write(body, at, body.size - at)
                }
            } catch (_: Exception) {}
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
