package com.peltarix.telechargeur

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Releases
import java.io.File

/** One test for each job of the app, started the way a user starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val host = Host()
    private val web = Web()
    private val version = Regex("yt-dlp \\d{4}\\.\\d{2}\\.\\d{2}")

    @After fun tearDown() {
        web.stop()
        Releases.stop()
    }

    @Test fun openAsksPermissionsAndUpdatesEngineSilently() {
        Releases.start(host.shippedYtdlp())
        val a = host.launch().get()
        assertEquals("Downloader", a.text(R.id.tvTitle))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        host.waitUntil { a.text(R.id.tvEngine).matches(version) }
        assertTrue(Lang.flag(a, "engine_updated"))
        assertEquals("", a.text(R.id.tvStatus))
    }

    @Test fun chosenLanguageRecreatesScreenAndStays() {
        Lang.set(host.app, "ar")
        val c = host.launch()
        assertEquals("تحليل", c.get().text(R.id.btnAnalyze))
        for ((pos, word) in listOf(2 to "Analyze", 1 to "Analyser")) {
            val old = c.get()
            old.findViewById<Spinner>(R.id.spLang).setSelection(pos)
            host.waitUntil { c.get() !== old }
            host.waitUntil { c.get().text(R.id.btnAnalyze) == word }
        }
        val again = host.launch().get()
        assertEquals("Analyser", again.text(R.id.btnAnalyze))
        assertEquals(1, again.findViewById<Spinner>(R.id.spLang).selectedItemPosition)
    }

    @Test fun pasteTakesClipboardOrToasts() {
        val a = host.launch().get()
        a.click(R.id.btnPaste)
        assertEquals("Clipboard is empty", ShadowToast.getTextOfLatestToast())
        host.app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("l", "  https://example.org/v  "))
        a.click(R.id.btnPaste)
        assertEquals("https://example.org/v", a.text(R.id.etUrl))
    }

    @Test fun analyseListsFormatsWithAudioHighestFirst() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/master.m3u8")
        assertEquals("master", a.text(R.id.tvVideoTitle))
        assertEquals("generic · 0:20", a.text(R.id.tvMeta))
        // 720p à 900 kb/s (même hauteur et extension) et 1080p sans audio ne sont pas listés.
        assertEquals(listOf("720p · mp4", "360p · mp4"), a.formats())
        assertEquals("Ready", a.text(R.id.tvStatus))
    }

    @Test fun engineDownloadSavesChosenFormat() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/master.m3u8")
        a.findViewById<android.widget.EditText>(R.id.etCookie).setText("sid=7")
        host.tap(a, R.id.btnDownload) { it.isNotEmpty() }
        assertEquals("Done : Download/master.mp4", a.text(R.id.tvStatus))
        assertArrayEquals(web.segment(1, 0) + web.segment(1, 1), host.downloaded("master.mp4"))
        assertTrue(web.requests.filter { it.first.startsWith("/s1_") }.all { it.third == "sid=7" })
    }

    @Test fun directLinkDownloadsOverHttp() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/data/file.bin")
        assertEquals(listOf("Direct link"), a.formats())
        assertTrue(a.text(R.id.tvMeta).startsWith("Direct link · "))
        val s = host.tap(a, R.id.btnDownload) { it.isNotEmpty() }
        assertEquals("Done : Download/file.bin", a.text(R.id.tvStatus))
        assertArrayEquals(web.blob, host.downloaded("file.bin"))
        val n = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Done", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun pauseThenResumeContinuesPartialFile() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/hold/file.bin")
        host.downloadUntilProgress(a)
        assertTrue(a.text(R.id.tvEta).endsWith(" / 2.9 MB"))
        host.tap(a, R.id.btnPause) { a.text(R.id.btnPause) == "Resume" }
        assertEquals("Paused", a.text(R.id.tvEta))
        val part = File(host.app.cacheDir, "dl/file.bin").length()
        assertTrue(part > 0)
        Thread.sleep(300)   // le fil de travail se termine
        val n = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Paused", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0 && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0)
        host.tap(a, R.id.btnPause) { it.startsWith("Done") }
        assertEquals("bytes=$part-", web.requests.last().second)
        assertArrayEquals(web.blob, host.downloaded("file.bin"))
    }

    @Test fun cancelDropsWorkFilesAndStopsService() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/hold/file.bin")
        host.downloadUntilProgress(a)
        val s = host.tap(a, R.id.btnCancel) { it == "Download cancelled" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardProgress).visibility)
        assertFalse(File(host.app.cacheDir, "dl").exists())
        assertTrue(shadowOf(s).isStoppedBySelf)
        // Annulé pendant la pause : plus aucun fil de travail ne tourne.
        host.downloadUntilProgress(a)
        host.tap(a, R.id.btnPause) { a.text(R.id.btnPause) == "Resume" }
        Thread.sleep(300)
        val p = host.tap(a, R.id.btnCancel) { it == "Download cancelled" }
        assertFalse(File(host.app.cacheDir, "dl").exists())
        assertTrue(shadowOf(p).isStoppedBySelf)
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test fun advancedShowsCookieWhichGoesWithDownload() {
        val a = host.launch().get()
        val card = a.findViewById<View>(R.id.cardAdvanced)
        a.click(R.id.tvAdvanced)
        assertEquals(View.VISIBLE, card.visibility)
        a.findViewById<android.widget.EditText>(R.id.etCookie).setText("sid=42")
        host.analyse(a, "${web.base}/data/clip.bin")
        host.tap(a, R.id.btnDownload) { it.startsWith("Done") }
        assertEquals("sid=42", web.requests.last().third)
        a.click(R.id.tvAdvanced)
        assertEquals(View.GONE, card.visibility)
    }

    @Test fun engineButtonInstallsLatestRelease() {
        Lang.setFlag(host.app, "engine_updated", true)
        val served = host.shippedYtdlp()
        Releases.start(served)
        val a = host.launch().get()
        host.waitUntil { a.text(R.id.tvEngine) == "Engine : missing" }
        a.click(R.id.btnEngine)
        host.waitUntil { a.findViewById<View>(R.id.btnEngine).isEnabled }
        assertEquals("Engine updated", a.text(R.id.tvStatus))
        host.waitUntil { a.text(R.id.tvEngine).matches(version) }
        assertArrayEquals(served.readBytes(), File(host.app.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp").readBytes())
        host.analyse(a, "${web.base}/master.m3u8")
        assertEquals(listOf("720p · mp4", "360p · mp4"), a.formats())
    }
}
