/*
 * Runs a single download as a foreground service, either through the yt-dlp engine or over plain
 * HTTP with byte-range resume, and reports each step to DlBus and to one ongoing notification.
 * Start, pause, resume and cancel all arrive as intents in onStartCommand. Work runs on one worker
 * thread, which the main thread interrupts by killing the process or disconnecting the connection.
 * The volatile flags then tell the worker's outcome branch whether to publish PAUSED, IDLE or
 * DONE. The service stops itself once the file has been handed to Saver, or on failure or cancel.
 */
package com.peltarix.telechargeur

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Service d'avant-plan : SEUL endroit qui exécute un téléchargement.
 *
 * Contrat :
 *  - affiche une notification persistante (setOngoing) pendant le téléchargement ;
 *  - chaque étape est publiée dans DlBus et reprise dans la notification ;
 *  - cancel / pause : on TUE le processus (IO / yt-dlp), le service continue de vivre ;
 *  - ce service s'arrête quand le téléchargement et l'enregistrement sont terminés.
 */
class DlService : Service() {

    companion object {
        const val ACTION_START = "com.peltarix.telechargeur.START"
        const val ACTION_PAUSE = "com.peltarix.telechargeur.PAUSE"
        const val ACTION_RESUME = "com.peltarix.telechargeur.RESUME"
        const val ACTION_CANCEL = "com.peltarix.telechargeur.CANCEL"
        private const val CHANNEL = "downloads"
        private const val NOTIF_ID = 4211
        private const val PROCESS_ID = "telechargeur_dl"

        private const val UA = "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

        /**
         * Packs the request into extras and starts the service. On API 26+ this must be a
         * foreground start, which is why onStartCommand posts a notification before anything else.
         */
        fun start(ctx: Context, url: String, format: String, direct: Boolean, cookie: String) {
            val i = Intent(ctx, DlService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_FORMAT, format)
                putExtra(EXTRA_DIRECT, direct)
                putExtra(EXTRA_COOKIE, cookie)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        /**
         * Sends pause, resume or cancel to the already running service, using the same
         * foreground-start rule as start.
         */
        fun command(ctx: Context, action: String) {
            val i = Intent(ctx, DlService::class.java).apply { this.action = action }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        private const val EXTRA_URL = "url"
        private const val EXTRA_FORMAT = "format"
        private const val EXTRA_DIRECT = "direct"
        private const val EXTRA_COOKIE = "cookie"
    }

    /**
     * Kept so kill(), which runs on the main thread, can disconnect the socket the worker is
     * reading from. Volatile so each thread sees the other's writes.
     */
    @Volatile private var conn: HttpURLConnection? = null
    /**
     * True only while execute() is in progress, so kill() destroys the yt-dlp process only when
     * one exists.
     */
    @Volatile private var ytdlRunning = false
    @Volatile private var paused = false
    @Volatile private var cancelled = false
    private var worker: Thread? = null
    /**
     * Shared throttle state for both download paths: a new publish happens only when the
     * percentage changes or more than 900 ms have passed.
     */
    private var lastPercent = -1
    private var lastPublish = 0L
    private var url = ""
    private var format = ""
    private var direct = false
    private var cookie = ""
    private var workDir: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system will not recreate the service with a
     * null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A job whose worker still runs keeps its files and fields; the new request is
                // dropped, as the run guard would drop it.
                if (worker?.isAlive == true) return START_NOT_STICKY
                url = intent.getStringExtra(EXTRA_URL).orEmpty()
                format = intent.getStringExtra(EXTRA_FORMAT).orEmpty()
                direct = intent.getBooleanExtra(EXTRA_DIRECT, false)
                cookie = intent.getStringExtra(EXTRA_COOKIE).orEmpty()
                paused = false
                cancelled = false
                // Posted before the URL check so the foreground-start obligation is met even when
                // the request is rejected right away.
                goForeground(getString(R.string.downloading), 0, indeterminate = true)
                if (url.isEmpty()) { stopEverything(); return START_NOT_STICKY }
                val dir = File(cacheDir, "dl")
                // Wipes leftovers from any earlier job, so a fresh start never resumes someone
                // else's partial file.
                dir.deleteRecursively()
                dir.mkdirs()
                workDir = dir
                DlBus.publish(DlBus.State(DlBus.Phase.DOWNLOADING, 0,
                    getString(R.string.preparing), "", DlBus.state.title))
                run(resume = false)
            }
            ACTION_PAUSE -> {
                paused = true
                // The worker then sees an IO error or a short read, and the paused flag sends it
                // to the PAUSED branch instead of to fail().
                kill()                      // arrête les IO / le processus
            }
            ACTION_RESUME -> {
                paused = false
                goForeground(getString(R.string.downloading), DlBus.state.progress, indeterminate = false)
                // Reuses the stored url, format, direct and cookie fields from the last START. The
                // download functions keep the partial file because resume is true.
                run(resume = true)
            }
            ACTION_CANCEL -> {
                cancelled = true
                paused = false
                kill()
                // While paused no worker runs to reach the cancelled branch, so the cleanup is
                // done here.
                if (worker?.isAlive != true) {
                    workDir?.deleteRecursively()
                    DlBus.publish(DlBus.State(DlBus.Phase.IDLE, 0,
                        getString(R.string.cancelled), "", DlBus.state.title))
                    stopEverything()
                }
            }
        }
        return START_NOT_STICKY
    }

    /** Coupe net le téléchargement en cours (IO ou processus). */
    private fun kill() {
        if (ytdlRunning) {
            try { YoutubeDL.getInstance().destroyProcessById(PROCESS_ID) } catch (_: Throwable) {}
        }
        try { conn?.disconnect() } catch (_: Throwable) {}
        conn = null
    }

    private fun run(resume: Boolean) {
        // Prevents a second worker from writing into the same directory while the first one is
        // still unwinding.
        if (worker?.isAlive == true) return
        worker = thread(name = "download") {
            val ok = try {
                if (direct) downloadDirect(resume) else downloadWithEngine(resume)
            } catch (t: Throwable) {
                // Exceptions caused by our own kill() during pause or cancel are not reported as
                // errors.
                if (!paused && !cancelled) fail(t.message ?: t.toString())
                false
            }
            when {
                cancelled -> {
                    workDir?.deleteRecursively()
                    DlBus.publish(DlBus.State(DlBus.Phase.IDLE, 0,
                        getString(R.string.cancelled), "", DlBus.state.title))
                    stopEverything()
                }
                paused -> {
                    DlBus.publish(DlBus.State(DlBus.Phase.PAUSED, DlBus.state.progress,
                        getString(R.string.paused), "", DlBus.state.title))
                    goForeground(getString(R.string.paused), DlBus.state.progress, indeterminate = false)
                }
                ok -> {
                    DlBus.publish(DlBus.State(DlBus.Phase.DONE, 100,
                        getString(R.string.done_title), DlBus.state.detail, DlBus.state.title))
                    goForeground(getString(R.string.done_title), 100, indeterminate = false)
                    stopEverything(keepNotification = true)   // la notif "terminé" reste affichée
                }
            }
        }
    }

    // ---------- moteur yt-dlp ----------

    private fun downloadWithEngine(resume: Boolean): Boolean {
        if (!Engine.ready(this)) { fail(getString(R.string.engine_failed)); return false }
        val dir = workDir ?: return false
        // In resume mode the partial files are kept so the engine can continue from them.
        if (!resume) { dir.deleteRecursively(); dir.mkdirs() }   // en reprise, on garde les fichiers partiels

        val request = YoutubeDLRequest(url).apply {
            addOption("-o", File(dir, "%(title)s.%(ext)s").absolutePath)
            addOption("--no-playlist")
            addOption("--no-mtime")
            addOption("--newline")
            addOption("--retries", 5)
            // In yt-dlp's format syntax the slash falls back to "best" when the requested format
            // is unavailable.
            if (format.isNotEmpty()) addOption("-f", "$format/best")
            if (cookie.isNotEmpty()) addOption("--add-header", "Cookie: $cookie")
        }
        val cb = { progress: Float, etaSeconds: Long, _: String ->
            if (!paused && !cancelled) {
                // The engine can report a negative progress before it knows the size, so that
                // shows as 0%.
                val pct = if (progress < 0) 0 else progress.toInt()
                val now = System.currentTimeMillis()
                if (pct != lastPercent || now - lastPublish > 900) {
                    lastPercent = pct
                    lastPublish = now
                    val eta = if (etaSeconds > 0) formatEta(etaSeconds) else ""
                    DlBus.publish(DlBus.State(DlBus.Phase.DOWNLOADING, pct,
                        getString(R.string.downloading), eta, DlBus.state.title))
                    goForeground(getString(R.string.downloading), pct, indeterminate = false)
                }
            }
        }
        var err: String? = null
        ytdlRunning = true
        try {
            YoutubeDL.getInstance().execute(request, PROCESS_ID, cb)
        } catch (t: Throwable) {
            err = t.message ?: t.toString()
        } finally {
            ytdlRunning = false
        }
        // A process destroyed by kill() ends up here. The flags are checked before the error so
        // that a pause or cancel is not turned into a failure.
        if (paused || cancelled) return false
        if (err != null) { fail(err); return false }

        // Picks the largest finished file in the work directory, because the output name comes
        // from the media title and is not known in advance.
        val produced = biggestFile(dir) ?: run { fail(getString(R.string.err_generic)); return false }
        DlBus.publish(DlBus.State(DlBus.Phase.SAVING, 100, getString(R.string.saving), "", DlBus.state.title))
        val where = Saver.save(this, produced)
        DlBus.publish(DlBus.State(DlBus.Phase.DONE, 100, getString(R.string.done_title), where, DlBus.state.title))
        // The working copy is removed only after Saver.save has returned the final location.
        produced.delete()
        return true
    }

    // ---------- repli HTTP direct (reprise par plages) ----------

    private fun downloadDirect(resume: Boolean): Boolean {
        val dir = workDir ?: return false
        if (!dir.exists()) dir.mkdirs()
        val name = guessFileName(url)
        val file = File(dir, name)
        var existing = if (file.exists()) file.length() else 0L
        // Without resume the partial file is discarded, so the request carries no Range header.
        if (!resume) { file.delete(); existing = 0L }

        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 40000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            if (cookie.isNotEmpty()) setRequestProperty("Cookie", cookie)
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
        }
        conn = c
        val code = c.responseCode
        if (code !in 200..299) { c.disconnect(); conn = null; fail("HTTP $code"); return false }
        // A 206 response's length covers only the remaining bytes, so the bytes already on disk
        // are added back. For example, 4,000,000 on disk plus a 6,000,000 reply gives a total of
        // 10,000,000, and writing starts at 4,000,000. A 200 reply means the server ignored the
        // range, so writing restarts at 0.
        val total = c.contentLengthLong + (if (code == 206) existing else 0L)
        val start = if (code == 206) existing else 0L
        var read = start
        val input = c.inputStream
        try {
            RandomAccessFile(file, "rw").use { out ->
                out.seek(start)
                val buf = ByteArray(65536)
                // The flags are checked on each 64 KiB chunk. kill() also disconnects, so a
                // blocked read fails instead of waiting.
                while (!paused && !cancelled) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    read += n
                    // With 3,000,000 read of 12,000,000 this gives 25. An unknown length (total 0
                    // or less) stays at 0%.
                    val pct = if (total > 0) (read * 100 / total).toInt() else 0
                    val now = System.currentTimeMillis()
                    if (pct != lastPercent || now - lastPublish > 900) {
                        lastPercent = pct
                        lastPublish = now
                        val detail = humanSize(read) + (if (total > 0) " / " + humanSize(total) else "")
                        DlBus.publish(DlBus.State(DlBus.Phase.DOWNLOADING, pct,
                            getString(R.string.downloading), detail, DlBus.state.title))
                        goForeground(getString(R.string.downloading), pct, indeterminate = false)
                    }
                }
            }
        } finally {
            try { input.close() } catch (_: Throwable) {}
            conn = null
        }
        if (paused || cancelled) return false
        // A short file with a known total means the stream ended early, and it is reported as a
        // failure rather than saved.
        if (total > 0 && file.length() < total) { fail(getString(R.string.err_generic)); return false }
        DlBus.publish(DlBus.State(DlBus.Phase.SAVING, 100, getString(R.string.saving), "", DlBus.state.title))
        val where = Saver.save(this, file)
        DlBus.publish(DlBus.State(DlBus.Phase.DONE, 100, getString(R.string.done_title), where, DlBus.state.title))
        file.delete()
        return true
    }

    /**
     * Files ending in .part or .ytdl are in-progress engine files and are never chosen. Returns
     * null when the directory cannot be listed or holds no finished file.
     */
    private fun biggestFile(dir: File): File? {
        return (dir.listFiles() ?: return null)
            .filter { it.isFile && !it.name.endsWith(".part") && !it.name.endsWith(".ytdl") }
            .maxByOrNull { it.length() }
    }

    /**
     * Publishes ERROR with the message appended, leaves an error notification and stops the
     * service. Callers return false right after this call.
     */
    private fun fail(msg: String) {
        DlBus.publish(DlBus.State(DlBus.Phase.ERROR, 0,
            "${getString(R.string.err_generic)} : $msg", "", DlBus.state.title))
        goForeground(getString(R.string.err_generic), 0, indeterminate = false)
        stopEverything()
    }

    // ---------- notification persistante ----------

    private fun goForeground(text: String, progress: Int, indeterminate: Boolean) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(progress < 100)          // jamais "effaçable" tant que ça télécharge
            .setPriority(NotificationCompat.PRIORITY_LOW)
        // The indeterminate bar is used only while preparing. Otherwise the bar runs on a 0 to 100
        // scale.
        if (indeterminate) b.setProgress(0, 0, true) else b.setProgress(100, progress, false)
        val notif = b.build()
        try {
            startForeground(NOTIF_ID, notif)     // ré-appelé = met à jour la même notification
        } catch (_: Throwable) {
            // dégradé gracieux : ne jamais planter à cause d'une notification
            try { nm.notify(NOTIF_ID, notif) } catch (_: Throwable) {}
        }
    }

    /**
     * DETACH leaves the final "done" notification visible after the service ends. REMOVE clears it
     * on error or cancel.
     */
    private fun stopEverything(keepNotification: Boolean = false) {
        try {
            stopForeground(if (keepNotification) STOP_FOREGROUND_DETACH else STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {}
        stopSelf()
    }
}
