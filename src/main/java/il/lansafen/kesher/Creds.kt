/*
 * Picks one preferences store at construction and routes every getter and setter through it under
 * one-letter keys. Writes use apply(), updating memory at once and disk in the background; clear
 * leaves the three flags untouched.
 */
package il.lansafen.kesher

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Stored credentials plus the biometric, auto-login and boot-autostart
 *  flags; encrypted prefs with a plain fallback. [clear] wipes the credentials. */
class Creds(ctx: Context) {
    /**
     * Any exception while building the AES256-GCM master key or opening the encrypted file falls
     * through to the plain store below.
     */
    private val prefs: SharedPreferences = try {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx, "field_creds", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (e: Exception) {
        Log.w("Hamal360Field", "encrypted prefs unavailable", e)
        // The fallback uses a different file name, so entries saved in one store are not visible
        // through the other.
        ctx.getSharedPreferences("field_creds_plainfallback", Context.MODE_PRIVATE)
    }

    val username: String get() = prefs.getString("u", "") ?: ""
    val password: String get() = prefs.getString("p", "") ?: ""
    val org: String get() = prefs.getString("o", "") ?: ""
    /**
     * True only when both username and password are non-blank; org is not checked, so an empty org
     * still counts.
     */
    val has: Boolean get() = username.isNotBlank() && password.isNotBlank()
    /** biometric unlock flag. Default off. */
    var biometric: Boolean
        get() = prefs.getBoolean("bio", false)
        set(v) = prefs.edit().putBoolean("bio", v).apply()
    /** auto-login flag. Default on. */
    var autoLogin: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) = prefs.edit().putBoolean("auto", v).apply()
    /** start at boot flag. Default on. */
    var bootAutostart: Boolean
        get() = prefs.getBoolean("boot", true)
        set(v) = prefs.edit().putBoolean("boot", v).apply()

    fun save(user: String, pass: String, org: String) {
        prefs.edit().putString("u", user).putString("p", pass).putString("o", org).apply()
    }

    fun clear() {
        prefs.edit().remove("u").remove("p").remove("o").apply()
    }

}
