// Stand-in for androidx.security:security-crypto's EncryptedSharedPreferences (not served by the
// registries here): a SharedPreferences over the named prefs file whose keys and values are
// encrypted with a MasterKey (AES-256-GCM, Base64). Keys are encrypted deterministically, with an
// IV taken from SHA-256 of the key name (SIV-like), so that a name always maps to the same entry;
// values get a random IV. Only what Creds uses: strings and booleans, contains, edit/remove/apply.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    @JvmStatic fun create(ctx: Context, name: String, key: MasterKey, k: PrefKeyEncryptionScheme, v: PrefValueEncryptionScheme): SharedPreferences =
        Prefs(ctx.getSharedPreferences(name, Context.MODE_PRIVATE), key)

    private class Prefs(private val p: SharedPreferences, private val mk: MasterKey) : SharedPreferences {
        private fun seal(plain: String, iv: ByteArray?): String {
            val c = Cipher.getInstance(GCM)
            if (iv == null) c.init(Cipher.ENCRYPT_MODE, mk.key) else c.init(Cipher.ENCRYPT_MODE, mk.key, GCMParameterSpec(128, iv))
            return Base64.encodeToString(c.iv + c.doFinal(plain.toByteArray()), Base64.NO_WRAP)
        }

        private fun open(sealed: String): String {
            val b = Base64.decode(sealed, Base64.NO_WRAP)
            val c = Cipher.getInstance(GCM)
            c.init(Cipher.DECRYPT_MODE, mk.key, GCMParameterSpec(128, b, 0, 12))
            return String(c.doFinal(b, 12, b.size - 12))
        }

        fun keyOf(name: String) = seal(name, MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).copyOf(12))
        private fun get(name: String): String? = p.getString(keyOf(name), null)?.let(::open)

        override fun getString(key: String, defValue: String?) = get(key) ?: defValue
        override fun getBoolean(key: String, defValue: Boolean) = get(key)?.toBoolean() ?: defValue
        override fun getInt(key: String, defValue: Int) = get(key)?.toInt() ?: defValue
        override fun getLong(key: String, defValue: Long) = get(key)?.toLong() ?: defValue
        override fun getFloat(key: String, defValue: Float) = get(key)?.toFloat() ?: defValue
        override fun contains(key: String) = p.contains(keyOf(key))
        override fun edit(): SharedPreferences.Editor = Editor(p.edit())
        // Not used by the app: key names can't be listed back, sets and listeners are left out.
        override fun getAll(): Map<String, *> = throw UnsupportedOperationException()
        override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = throw UnsupportedOperationException()
        override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = throw UnsupportedOperationException()
        override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) = throw UnsupportedOperationException()

        inner class Editor(private val e: SharedPreferences.Editor) : SharedPreferences.Editor {
            private fun put(key: String, v: String?) = apply { if (v == null) e.remove(keyOf(key)) else e.putString(keyOf(key), seal(v, null)) }
            override fun putString(key: String, value: String?) = put(key, value)
            override fun putBoolean(key: String, value: Boolean) = put(key, value.toString())
            override fun putInt(key: String, value: Int) = put(key, value.toString())
            override fun putLong(key: String, value: Long) = put(key, value.toString())
            override fun putFloat(key: String, value: Float) = put(key, value.toString())
            override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor = throw UnsupportedOperationException()
            override fun remove(key: String) = apply { e.remove(keyOf(key)) }
            override fun clear() = apply { e.clear() }
            override fun commit() = e.commit()
            override fun apply() = e.apply()
        }
    }

    private const val GCM = "AES/GCM/NoPadding"
}
