/*
 * Holds the current language code and resolves string resource ids in that language. attach must
 * run first: it loads the saved code or derives one from the system locale, and until then t
 * returns empty strings. set changes and persists the code, and later t calls build or reuse
 * Resources for the new code.
 */
package il.lansafen.kesher

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

// Locale manager: keeps the chosen language in prefs and resolves strings
// through per-language Resources, cached by language code.
object L {
    private const val PREFS = "field_prefs"
    private const val KEY = "lang"

    val SUPPORTED = listOf("he", "en", "ru", "ar", "es", "fr", "de", "nl")

    val NAMES = mapOf(
        "he" to "עברית",
        "en" to "English",
        "ru" to "Русский",
        "ar" to "العربية",
        "es" to "Español",
        "fr" to "Français",
        "de" to "Deutsch",
        "nl" to "Nederlands",
    )

    private var app: Context? = null
    private val cache = HashMap<String, Resources>()

    var code: String = "he"
        private set

    // RTL for Hebrew + Arabic.
    val rtl: Boolean get() = code == "he" || code == "ar"

    fun attach(ctx: Context) {
        app = ctx.applicationContext
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        // A saved value is used as stored, without checking it against SUPPORTED.
        code = saved ?: pickFromSystem(ctx)
    }

    private fun pickFromSystem(ctx: Context): String {
        val sys = ctx.resources.configuration.locales.let {
            if (it.isEmpty) null else it[0]?.language
        } ?: return "he"
        // Legacy codes are normalized, so "iw" becomes "he"; "in" becomes "id", which is not
        // supported and so falls back to "he".
        val mapped = when (sys) { "iw" -> "he"; "in" -> "id"; else -> sys }
        return if (mapped in SUPPORTED) mapped else "he"
    }

    fun set(c: String) {
        // Unsupported or unchanged codes do nothing, so nothing is written to prefs.
        if (c !in SUPPORTED || c == code) return
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()?.putString(KEY, c)?.apply()
        code = c
    }

    private fun res(): Resources? {
        val ctx = app ?: return null
        // Entries are never evicted, giving at most one Resources per code used.
        cache[code]?.let { return it }
        val cfg = Configuration(ctx.resources.configuration).apply {
            setLocale(Locale(code))
        }
        val r = ctx.createConfigurationContext(cfg).resources
        cache[code] = r
        return r
    }

    fun t(id: Int): String = (res() ?: app?.resources)?.getString(id) ?: ""
    fun t(id: Int, vararg args: Any?): String = (res() ?: app?.resources)?.getString(id, *args) ?: ""
}
