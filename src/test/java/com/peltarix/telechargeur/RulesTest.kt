package com.peltarix.telechargeur

import android.view.View
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = Host()
    private val web = Web()

    @After fun tearDown() = web.stop()

    @Test fun formatsWithoutHeightOrAudioFallBack() {
        val a = host.launch().get()
        web.variants = listOf(Triple("", 128_000, "mp4a.40.2"))
        host.analyse(a, "${web.base}/master.m3u8")
        assertEquals(listOf("128 - audio only · mp4"), a.formats())
        web.variants = listOf(Triple("1280x720", 1_500_000, "avc1.4d401f"))
        host.analyse(a, "${web.base}/master.m3u8")
        assertEquals(listOf("Best quality"), a.formats())
    }

    @Test fun linkMustBeHttpAndAnalysed() {
        val a = host.launch().get()
        a.click(R.id.btnDownload)
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast())
        host.analyse(a, "ftp://example.org/clip.mp4")
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardInfo).visibility)
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test fun httpErrorEndsInErrorStatus() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/missing")
        assertEquals(listOf("Direct link"), a.formats())
        val s = host.tap(a, R.id.btnDownload) { it.isNotEmpty() }
        assertEquals("Error : HTTP 404", a.text(R.id.tvStatus))
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun resumeRestartsWhenServerIgnoresRange() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/hold/norange.bin")
        host.downloadUntilProgress(a)
        host.tap(a, R.id.btnPause) { a.text(R.id.btnPause) == "Resume" }
        Thread.sleep(300)
        host.tap(a, R.id.btnPause) { it.startsWith("Done") }
        assertTrue(web.requests.last().second!!.startsWith("bytes="))
        assertArrayEquals(web.blob, host.downloaded("norange.bin"))
    }

    @Test fun engineDownloadPausesAndContinuesItsPartialFile() {
        val a = host.launch().get()
        host.analyse(a, "${web.base}/hold/clip.mp4")
        assertEquals(listOf("Best quality"), a.formats())
        host.downloadUntilProgress(a)
        host.tap(a, R.id.btnPause) { a.text(R.id.btnPause) == "Resume" }
        Thread.sleep(300)
        host.tap(a, R.id.btnPause) { it.isNotEmpty() }
        assertEquals("Done : Download/clip.mp4", a.text(R.id.tvStatus))
        assertTrue(web.requests.last().second!!.startsWith("bytes="))
        assertArrayEquals(web.blob, host.downloaded("clip.mp4"))
    }

    @Test fun busDeliversOnlyWhileAttached() {
        val c = host.launch()
        val a = c.get()
        c.pause()
        DlBus.publish(DlBus.State(DlBus.Phase.DONE, 100, "Done", "Download/x.bin", ""))
        host.waitUntil { true }
        assertEquals("", a.text(R.id.tvStatus))
        c.resume()
        assertEquals("Done : Download/x.bin", a.text(R.id.tvStatus))
    }

    @Test fun failedEngineUpdateLeavesFlagUnset() {
        val a = host.launch().get()
        assertFalse(Lang.flag(a, "engine_updated"))
        assertEquals("", a.text(R.id.tvStatus))
        a.click(R.id.btnEngine)
        host.waitUntil { a.findViewById<View>(R.id.btnEngine).isEnabled }
        assertTrue(a.text(R.id.tvStatus).startsWith("Update failed : "))
        assertFalse(Lang.flag(a, "engine_updated"))
    }
}
