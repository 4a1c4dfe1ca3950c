package il.lansafen.field

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashMap
import java.util.Locale

/**
 * App language: the current choice as Compose state, plus string lookup in that language for
 * code without a localized Context (see [t]).
 */
object L {
    private const val PREFS = "field_prefs"
    private const val KEY = "lang"

    // Hebrew first and the default.
    val SUPPORTED = listOf("he", "en", "ru", "ar", "es", "fr", "de", "nl")
    val NAMES = mapOf(
        "he" to "עברית", "en" to "English", "ru" to "Русский", "ar" to "العربية",
        "es" to "Español", "fr" to "Français", "de" to "Deutsch", "nl" to "Nederlands",
    )

    var code: String by mutableStateOf("he")
        private set                                   // compose reads this and recomposes on change

    val rtl: Boolean get() = code == "he" || code == "ar"

    private var app: Context? = null
    private val cache = HashMap<String, Resources>()

    /** Bind from any Context and load the saved choice. */
    fun attach(ctx: Context) {
        app = ctx.applicationContext
        code = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: pickFromSystem(ctx)
    }

    /** First run: map the phone’s locale to ours, else Hebrew. */
    private fun pickFromSystem(ctx: Context): String {
        val sys = ctx.resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)?.language ?: return "he"
        val mapped = when (sys) { "iw" -> "he"; "in" -> "id"; else -> sys }
        return if (mapped in SUPPORTED) mapped else "he"
    }

    fun set(c: String) {
        if (c !in SUPPORTED || c == code) return
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY, c)?.apply()
        code = c
    }

    /** The Resources for the active language — memoised per code (building a config context is real work). */
    private fun res(): Resources? {
        val c = code
        val a = app ?: return null
        return cache.getOrPut(c) {
            val cfg = Configuration(a.resources.configuration).apply { setLocale(Locale(c)) }
            a.createConfigurationContext(cfg).resources
        }
    }

    /** Translate a string id without a localized Context. Falls back to the default resources. */
    fun t(id: Int): String = (res() ?: app?.resources)?.getString(id) ?: ""
    fun t(id: Int, vararg args: Any): String = (res() ?: app?.resources)?.getString(id, *args) ?: ""
}
