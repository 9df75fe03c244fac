package com.peltarix.telechargeur

import android.widget.Spinner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Releases

/**
 * The start (README), not a test: runs the app in Robolectric as the phone would, with the
 * stubs' Python installed and the release server stand-in up, then prints the opened screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val host = Host()
        Releases.start(host.shippedYtdlp())
        val a = host.launch().get()
        host.waitUntil { a.text(R.id.tvEngine).startsWith("yt-dlp") }
        Releases.stop()
        println("""
            |title    : ${a.text(R.id.tvTitle)}
            |language : ${a.findViewById<Spinner>(R.id.spLang).selectedItem}
            |engine   : ${a.text(R.id.tvEngine)}
            |status   : ${a.text(R.id.tvStatus)}""".trimMargin())
    }
}
