/*
 * Keeps the app current by asking the server's update manifest whether a newer build exists,
 * downloading the offered APK into the cache, and handing it to the system installer only after
 * its SHA-256 matches the manifest. run is the usual entry point: it throttles checks to once per
 * ten minutes and then runs check followed by download on a new thread. download first confirms
 * the app can request installs, and an atomic flag lets only one download write the shared file at
 * a time. lastCheck and the downloading flag are the only state shared across calls.
 */
package il.lansafen.kesher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Self-update. Asks the server for the latest release of this package, downloads the APK,
 * verifies its sha256 against the server-provided digest, and hands it to the system installer.
 *
 * Builds that cannot request installs and do not declare REQUEST_INSTALL_PACKAGES never
 * self-install; Play keeps them current.
 */
object Updater {
    private const val TAG = "KesherUpdate"
    private const val PKG = "il.lansafen.kesher"
    /**
     * Wall-clock time of the last run in milliseconds; starting at 0 lets the first run always
     * proceed.
     */
    @Volatile private var lastCheck = 0L
    // One download at a time. A duplicate push must not start a second download while the
    // first is still writing the file.
    private val downloading = AtomicBoolean(false)

    // A dedicated long-timeout client for the APK download, derived from the shared client.
    private val dlHttp: OkHttpClient by lazy {
        // newBuilder keeps the shared client's configuration and overrides only the timeouts: 20 s
        // to connect, 180 s per read, and 15 minutes for the whole call.
        Api.http.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.MINUTES)
            // HTTP/2 pings disabled
            .pingInterval(0, TimeUnit.SECONDS)
            .build()
    }

    /** Returns the manifest JSON if an update is available, else null. */
    fun check(currentCode: Int, tenant: String, deviceId: String): JSONObject? {
        // Caller-supplied values go through enc; the package constant and the numeric code need no
        // encoding.
        val url = "${Api.BASE}/public/update-manifest" +
            "?package=$PKG&current_code=$currentCode" +
            "&device_model=${enc(Build.MODEL)}&device_id=${enc(deviceId)}&tenant_id=${enc(tenant)}"
        return try {
            Api.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return null
                // A missing body becomes an empty string, which JSONObject rejects with an
                // exception; the catch below then turns that into null.
                val js = JSONObject(r.body?.string() ?: "")
                // A missing or false "available" flag yields null, so callers only ever receive an
                // offered update.
                if (!js.optBoolean("available")) null else js
            }
        } catch (t: Throwable) { Log.i(TAG, "check failed: ${t.message}"); null }
    }

    /** Returns true when an update was downloaded and the system installer was handed the APK.
     *  Returns false when the build is not self-update-permitted or the download fails. */
    fun download(ctx: Context, man: JSONObject): Boolean {
        // Unless REQUEST_INSTALL_PACKAGES is actually declared, this build never self-installs
        // and simply stands down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
            // Any failure, or a null permission list, counts as not declared.
            val declared = runCatching {
                ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            }.getOrNull() ?: false
            if (!declared) {
                Log.i(TAG, "self-update not permitted here; Play keeps this build current")
                return false
            }
            Log.w(TAG, "update available but install permission not granted; prompting")
            // The settings screen is only opened and the call still returns false, so a later run
            // retries once the user has granted the permission.
            runCatching {
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { Log.w(TAG, "cannot open install-permission settings", it) }
            return false
        }
        val rel = man.optString("apk_url")
        if (rel.isBlank()) return false
        // Lowercased to match the lowercase hex produced by sha256().
        val sha = man.optString("sha256").lowercase()
        // A missing version_code gives 0; it is used only in log messages.
        val versionCode = man.optInt("version_code")
        // Resolve a relative path against the API base; pass an already-absolute apk_url
        // through untouched.
        val url = if (rel.startsWith("http")) rel
                  else Api.BASE.removeSuffix("/api") + rel
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // The name is fixed, so each download overwrites the previous file.
        val out = File(dir, "update.apk")
        // Atomically flips false to true; every exit path below sets the flag back to false.
        if (!downloading.compareAndSet(false, true)) {
            Log.i(TAG, "download already in progress; ignoring duplicate push")
            return false
        }
        try {
            // Retry a few times with a short backoff, then give up and let a later check
            // try again.
            var ok = false
            var lastErr: String? = null
            // Three attempts. After a failed one it sleeps 2 s, 4 s and then 6 s, and the last
            // sleep also follows the final failure.
            for (attempt in 1 until 4) {
                val r = runCatching {
                    dlHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            Log.w(TAG, "download http ${resp.code}")
                            false
                        } else {
                            // FileOutputStream truncates any earlier partial file before writing.
                            FileOutputStream(out).use { fos ->
                                resp.body!!.byteStream().copyTo(fos)
                            }
                            true
                        }
                    }
                }
                r.exceptionOrNull()?.also {
                    lastErr = it.message; Log.w(TAG, "download attempt $attempt failed: ${it.message}")
                }
                // An attempt that threw counts as false here.
                ok = r.getOrDefault(false)
                if (ok) break
                Thread.sleep(2000L * attempt)           // short backoff
            }
            if (!ok) {
                Log.w(TAG, "download gave up: $lastErr"); out.delete(); downloading.set(false); return false
            }
            // Integrity gate. A wrong-hash file must never reach the installer; a bad
            // download is a no-op until the next check retries it.
            val got = sha256(out)
            // A manifest without a digest is rejected too, so an unverified file never reaches
            // install.
            if (sha.isBlank() || got != sha) {
                Log.w(TAG, "sha mismatch for $versionCode: got $got want $sha"); out.delete(); downloading.set(false); return false
            }
            Log.i(TAG, "update $versionCode ready (${out.length()} b), asking to install")
            // If install throws, for example because no activity handles the intent, the outer
            // catch clears the flag and returns false.
            install(ctx, out)
            downloading.set(false)
            return true
        } catch (t: Throwable) { Log.w(TAG, "download failed: ${t.message}"); downloading.set(false); return false }
    }

    private fun install(ctx: Context, apk: File) {
        // getUriForFile throws unless a FileProvider with this authority is declared and covers
        // cache/updates.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", apk)
        // The read grant lets the installer open the content URI. NEW_TASK is needed because run
        // passes the application context, not an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks until read returns -1 at end of stream.
        f.inputStream().use { ins -> val buf = ByteArray(65536); var n: Int
            while (ins.read(buf).also { n = it } > 0) d.update(buf, 0, n) }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /** Convenience: check for, download, and trigger install of an update, at most once per
     *  10 minutes unless forced. Runs on a background thread so it never blocks the UI. */
    fun run(ctx: Context, tenant: String, deviceId: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // If the last check was at T, a call at T+5 min returns here and a call at T+10 min
        // proceeds; force skips this gate.
        if (!force && now - lastCheck < 10 * 60_000L) return
        // Set before the thread runs, so a failed check still counts toward the ten-minute window.
        lastCheck = now
        Thread {
            try {
                // this build's versionCode
                val code = BuildConfig.VERSION_CODE
                // A null manifest, meaning no update or a failed check, ends the thread quietly.
                val man = check(code, tenant, deviceId) ?: return@Thread
                Log.i(TAG, "update offered: ${man.optInt("version_code")} (we are $code)")
                // The application context keeps the worker thread from holding on to an Activity.
                download(ctx.applicationContext, man)
            } catch (t: Throwable) { Log.w(TAG, "update run failed: ${t.message}") }
        }.start()
    }
}
