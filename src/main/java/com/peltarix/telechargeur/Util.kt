package com.peltarix.telechargeur

import android.webkit.URLUtil
import java.util.Locale

/** File name for a link, as the platform guesses it ("clip.mp4", or "video.bin" without extension). */
fun guessFileName(url: String): String = URLUtil.guessFileName(url, null, null)

/** "850 B", "1.4 KB", "12.3 MB", "1.1 GB" (1024 per step). */
fun humanSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var v = bytes.toDouble()
    var unit = 0
    while (v >= 1024 && unit < 3) { v /= 1024; unit++ }
    return String.format(Locale.US, "%.1f %s", v, arrayOf("B", "KB", "MB", "GB")[unit])
}

/** "m:ss", or "h:mm:ss" from an hour: 125 gives "2:05", 3725 gives "1:02:05". */
fun formatEta(seconds: Long): String {
    val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%d:%02d".format(Locale.US, m, s)
}
