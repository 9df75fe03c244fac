package com.peltarix.telechargeur

import android.content.Context
import java.util.Locale

/** Langue choisie et petits drapeaux, conservés dans les préférences de l'application. */
object Lang {

    /** Codes in the order of the language spinner's names. */
    val codes = listOf("ar", "fr", "en")

    private const val PREFS = "settings"
    private const val KEY_LANG = "lang"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored code, else the device's language. */
    fun current(ctx: Context): String =
        prefs(ctx).getString(KEY_LANG, null) ?: Locale.getDefault().language

    fun set(ctx: Context, code: String) {
        prefs(ctx).edit().putString(KEY_LANG, code).apply()
    }

    fun flag(ctx: Context, name: String): Boolean = prefs(ctx).getBoolean(name, false)

    fun setFlag(ctx: Context, name: String, value: Boolean) {
        prefs(ctx).edit().putBoolean(name, value).apply()
    }
}
