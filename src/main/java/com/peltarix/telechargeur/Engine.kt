package com.peltarix.telechargeur

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

/** Prépare le moteur yt-dlp (youtubedl-android). Bloquant : à appeler hors du thread UI. */
object Engine {

    /** Message of the last failed preparation, null once it has worked. */
    @Volatile var lastError: String? = null
        private set

    /**
     * Initialises the library with the application context. The library does the work only once
     * and returns at once afterwards; a failure is kept in lastError and gives false.
     */
    fun ready(ctx: Context): Boolean = try {
        YoutubeDL.getInstance().init(ctx.applicationContext)
        lastError = null
        true
    } catch (t: Throwable) {
        lastError = t.message ?: t.toString()
        false
    }
}
