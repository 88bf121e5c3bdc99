package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

// SKELETON stand-in, to be written for real.
object EncryptedSharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }
    @JvmStatic fun create(ctx: Context, name: String, key: MasterKey, k: PrefKeyEncryptionScheme, v: PrefValueEncryptionScheme): SharedPreferences =
        throw UnsupportedOperationException()
}
