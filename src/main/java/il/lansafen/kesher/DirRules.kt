package il.lansafen.kesher

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * ════════════════════════════════════════════════════════════════════════════
 * PTT MOBILE DIRECTORY RULES — pure, JVM-testable (zero android.*, zero OkHttp)
 * ════════════════════════════════════════════════════════════════════════════
 *
 * Host classification, per-suffix label rendering, suffix rotation, relay
 * allowlisting and per-host fallback IPs, kept free of network and Android
 * so the policy is unit-testable.
 * ════════════════════════════════════════════════════════════════════════════
 */
object DirRules {

    // ─── The fallback chain ────────────────────────────────────────────────
    /** Canonical probe + rotation order. */
    val SUFFIX_ORDER = listOf("", "", "")
    /** Full acceptance set for any entered / persisted base: the canonical
     *  suffixes followed by the legacy suffix, which is accepted as input but
     *  never a rotation target. */
    val ACCEPTED_SUFFIXES = SUFFIX_ORDER + "legacy-node.example"
    private const val D360 = "tenant-node.example"

    /** defaultMoked: the moked node. */
    const val MOKED = "https://moked.primary-node.example/api"
    /** defaultCivil: the civil node. */
    const val CIVIL = "https://civil.primary-node.example/api"

    /** Relay used when no allowlisted relay is available. */
    const val LEGACY_RELAY = ""

    // ─── Probe / resolve tunables ───────────────────────────────────────────
    /** Timeout for a live DNS resolve (seconds). */
    const val RESOLVE_TIMEOUT_S = 4L
    /** Min interval between live DNS re-resolves (ms). */
    const val MIN_INTERVAL_MS = 60_000L
    /** Consecutive failures before a rotation / streak trigger. */
    const val FAIL_THRESHOLD = 3
    /** After this long on a non-primary suffix, the rotor falls back to index 0. */
    const val ROTATE_HOLD_MS = 600_000L

    /** Default dispatch bases, in order. */
    val DIRECTORY_ORDER = listOf(MOKED, CIVIL)

    /** Resolve payload sources whose base may be accepted (after sanitizing).
     *  Every other source, including a missing one, is rejected. */
    val TRUSTED_SOURCES = setOf("local", "home", "peer")

    // ─── Dynamic resolve helpers ────────────────────────────────────────────
    /** Split `<label>.<suffix>` into (label, suffix). Returns null for any
     *  host that is not a single label on an accepted suffix. */
    fun splitHost(host: String?): Pair<String, String>? {
        val h = host?.trim()?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
        for (suffix in ACCEPTED_SUFFIXES) {
            if (h.endsWith(".$suffix")) {
                val label = h.removeSuffix(".$suffix")
                return if (label.isEmpty() || '.' in label) null else Pair(label, suffix)
            }
        }
        return null
    }

    /** Position of [suffix] in the rotation order; the legacy suffix counts as
     *  the first position. */
    fun suffixIndex(suffix: String): Int =
        if (suffix == "legacy-node.example") 0 else SUFFIX_ORDER.indexOf(suffix)

    /** Map a concrete `<label>.<suffix>` to its probe ROLE. */
    fun roleOfLabel(label: String, suffix: String): String = when (suffix) {
        D360 -> when (label) {
            "app" -> "moked"
            "" -> "civil"
            else -> label
        }
        // the api alias is moked
        else -> if (label == "api") "moked" else label
    }

    /** Render a ROLE as the host label used on [suffix]; [keepApi] keeps the
     *  `api` alias for moked on non-D360 suffixes. */
    fun labelFor(role: String, suffix: String, keepApi: Boolean = false): String = when {
        suffix == D360 -> when (role) {
            "moked" -> "app"
            "civil" -> ""
            else -> role
        }
        role == "moked" && keepApi -> "api"
        else -> role
    }

    /** True iff [label] is a dispatch API label on [suffix]. */
    private fun isApiLabel(label: String, suffix: String): Boolean =
        if (suffix == D360) label == "app" || label == ""
        else label == "moked" || label == "api" || label == "civil"

    /** The probe ROLE for a full dispatch base URL (null = not a PTT base). */
    fun roleOf(url: String?): String? {
        val b = url?.trim() ?: return null
        val host = runCatching { URI(b).host }.getOrNull() ?: return null
        val (label, suffix) = splitHost(host) ?: return null
        return roleOfLabel(label, suffix)
    }

    /** True iff two dispatch bases probe the SAME role. */
    fun sameRole(a: String?, b: String?): Boolean {
        val ra = roleOf(a) ?: return false
        return ra == roleOf(b)
    }

    /** The single sanitizer for a dispatch base. Returns the normalized
     *  `https://<host>/api` base, or null if the URL is not a clean https API
     *  base on an accepted suffix. */
    fun sanitizeBase(raw: String?): String? {
        val b = raw?.trim()?.trimEnd(*charArrayOf()) ?: return null
        if (b.isEmpty()) return null
        val uri = runCatching { URI(b) }.getOrNull() ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        val host = uri.host?.lowercase() ?: return null
        val (label, suffix) = splitHost(host) ?: return null
        if (!isApiLabel(label, suffix)) return null
        if (uri.port != -1 && uri.port != 443) return null
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        if (uri.rawPath != "/api") return null
        return "https://$host/api"
    }

    /** Accept a resolved base only from a trusted source, and only if it sanitizes. */
    fun acceptResolve(source: String?, apiBase: String?): String? =
        if (source != null && source in TRUSTED_SOURCES) sanitizeBase(apiBase) else null

    // ─── Relay allowlist ────────────────────────────────────────────────────

    /** A relay URL is accepted iff its scheme matches, it names no userinfo,
     *  carries no fragment, and its host is on an accepted suffix. Returns the
     *  trimmed URL, or null. */
    fun sanitizeRelay(raw: String?): String? {
        val r = raw?.trim() ?: return null
        if (r.isEmpty()) return null
        val uri = runCatching { URI(r) }.getOrNull() ?: return null
        if (!"".equals(uri.scheme, ignoreCase = true)) return null
        val host = uri.host?.lowercase() ?: return null
        if (ACCEPTED_SUFFIXES.none { host.endsWith(".$it") }) return null      // allowlist
        if (uri.rawUserInfo != null || uri.rawFragment != null) return null
        return r
    }

    /** Per-dispatch-base relay-URL cache key. */
    fun relayCacheKey(base: String): String = "relay_ws|$base"

    /** Connect-side selection: a fresh, allowlisted fetch wins; otherwise the
     *  allowlisted entry cached for this base; otherwise "". */
    fun pickRelay(fetched: String?, cachedForBase: String?): String =
        sanitizeRelay(fetched) ?: sanitizeRelay(cachedForBase) ?: ""

    /** Legacy secrets are sent only to a moked base. */
    fun legacySecretAllowed(base: String): Boolean = roleOf(base) == "moked"

    // ─── Suffix rotation helpers ────────────────────────────────────────────
    /** The same role as [host], rendered on the suffix at [idx] (wrapped) of
     *  SUFFIX_ORDER. */
    fun hostOnSuffix(host: String?, idx: Int): String? {
        val (label, suffix) = splitHost(host) ?: return null
        val target = SUFFIX_ORDER[Math.floorMod(idx, SUFFIX_ORDER.size)]
        return labelFor(roleOfLabel(label, suffix), target, label == "api") + "." + target
    }

    /** [url] moved to the next suffix in rotation order, keeping scheme, port,
     *  path and query. */
    fun rotateUrl(url: String?): String? {
        val uri = runCatching { URI(url?.trim() ?: return null) }.getOrNull() ?: return null
        val (_, suffix) = splitHost(uri.host) ?: return null
        val host = hostOnSuffix(uri.host, suffixIndex(suffix) + 1) ?: return null
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val path = uri.rawPath ?: ""
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        return "${uri.scheme}://$host$port$path$query"
    }

    /** The base of the other role (moked <-> civil) on the same suffix. */
    @Throws(URISyntaxException::class)
    fun swapRole(base: String?): String? {
        val b = sanitizeBase(base) ?: return null
        val (label, suffix) = splitHost(URI(b).host) ?: return null
        val other = when (roleOfLabel(label, suffix)) {
            "moked" -> "civil"
            "civil" -> "moked"
            else -> return null
        }
        return "https://${labelFor(other, suffix)}.$suffix/api"
    }

    // ─── Fallback IPs ───────────────────────────────────────────────────────
    private val ROLE_IP = mapOf(
        "moked" to "",
        "civil" to "",
        "" to "",
        "" to "",
        "ptt-civil" to "",
    )
    private val IPV4 = "".toRegex()

    /** Filter a resolver host→IP payload: keys must be `<label>.<suffix>`
     *  hosts whose role has a fallback entry, values must be IPv4 strings. */
    fun sanitizeIpMap(raw: Map<String, Any?>?): Map<String, String> {
        if (raw == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((h, v) in raw) {
            val label = h.trim().lowercase()
            val (lbl, suffix) = splitHost(label) ?: continue
            if (roleOfLabel(lbl, suffix) !in ROLE_IP) continue
            val ip = (v as? String)?.trim() ?: continue
            if (!IPV4.matches(ip)) continue
            out[label] = ip
        }
        return out
    }

    /** Fallback IP for a host: the server-provided entry for the exact host,
     *  else the built-in entry for its role. */
    fun fallbackIp(host: String?, serverMap: Map<String, String> = emptyMap()): String? {
        val (label, suffix) = splitHost(host) ?: return null
        val bareHost = host!!.trim().lowercase().trimEnd(*charArrayOf())
        return serverMap[bareHost] ?: ROLE_IP[roleOfLabel(label, suffix)]
    }

    /** True for connectivity / TLS failures that warrant trying elsewhere. */
    fun isNetFailure(t: Throwable): Boolean =
        t is UnknownHostException || t is ConnectException || t is NoRouteToHostException ||
            t is SocketTimeoutException || t is SSLHandshakeException ||
            t is SSLPeerUnverifiedException

    /** True for no response (negative code) or a server error. */
    fun shouldTryNext(httpCode: Int): Boolean = httpCode < 0 || httpCode >= 500

    // ─── The per-host FSM, as pure state machines ───────────────────────────

    /** Rate gate: at most one pass per [minIntervalMs] of [clock] time.
     *  Thread-safe. */
    class Gate(
        private val minIntervalMs: Long,
        private val clock: () -> Long,
    ) {
        private var last: Long? = null
        /** True iff enough time has passed since the last pass. */
        @Synchronized fun tryPass(): Boolean {
            val now = clock()
            val prev = last
            if (prev != null && now - prev < minIntervalMs) return false
            last = now
            return true
        }
    }

    /** Suffix rotation over [SUFFIX_ORDER]. Failures are counted against the
     *  active index; after [threshold] consecutive failures there, the index
     *  advances. A non-zero index falls back to 0 once [holdMs] have passed
     *  since the rotation. */
    class Rotor(
        private val clock: () -> Long,
        private val threshold: Int = FAIL_THRESHOLD,
        private val holdMs: Long = ROTATE_HOLD_MS,
    ) {
        private var idx = 0
        private var n = 0
        private var since = 0L
        /** The suffix index every request should build against right now. */
        @Synchronized fun current(): Int {
            if (idx != 0 && clock() - since >= holdMs) { idx = 0; n = 0 } // reap
            return idx
        }
        /** Count a failure observed while [failedIdx] was active. Returns true
         *  iff this call rotated to a new index. */
        @Synchronized fun fail(failedIdx: Int): Boolean {
            if (failedIdx != current()) return false            // stale observation
            if (++n < threshold) return false
            n = 0
            idx = (idx + 1) % SUFFIX_ORDER.size
            since = clock()
            return true
        }
        @Synchronized fun ok() { n = 0 }
        @Synchronized fun reset() { idx = 0; n = 0 }
    }

    /** Consecutive-failure counter. [fail] returns true once per [threshold]
     *  consecutive failures and restarts the count. */
    class Streak(private val threshold: Int = FAIL_THRESHOLD) {
        private var n = 0
        @Synchronized fun fail(): Boolean {
            return if (++n < threshold) false else { n = 0; true }
        }
        @Synchronized fun ok() { n = 0 }
    }
}
