package il.lansafen.kesher

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client of the dispatch server: one HTTP request under [BASE] per call, on the rotor's current
 *  suffix. Failed calls return the empty or null value; [deviceSos] and the lists throw instead. */
object Api {
    @Volatile var BASE: String = System.getProperty("kesher.base") ?: DirRules.MOKED
    @Volatile var baseResolved = false
    val rotor = DirRules.Rotor(ApiRotorClock)
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    val DEVICE_TOKEN: String = BuildConfig.ALPHA_DEVICE_TOKEN

    data class RosterEntry(val name: String, val online: Boolean, val org: String?, val orgName: String?, val slug: String, val peerId: String)
    /** A call kind: [text] is what the server takes, [label] the screen's R.string kind_* id. */
    data class CallType(val text: String, val label: Int)
    data class CallContext(val lat: Double?, val lng: Double?, val groupId: Int?)
    data class ChanDirective(val checkUpdate: Boolean, val silent: Boolean?, val slug: String?, val host: String?, val reason: String?)
    data class Pin(val self: Boolean)
    data class PatrolCp(val seq: Int)

    /** The call kinds the screen offers. */
    val CALL_TYPES = listOf(
        CallType("medical", R.string.kind_medical), CallType("fire", R.string.kind_fire),
        CallType("security", R.string.kind_security), CallType("backup", R.string.kind_backup),
        CallType("info", R.string.kind_info),
    )

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val authGate = DirRules.Gate(DirRules.MIN_INTERVAL_MS, ApiAuthGateClock)
    private val troubleGate = DirRules.Gate(DirRules.MIN_INTERVAL_MS, ApiTroubleGateClock)
    private val streak = DirRules.Streak()
    /** Last relay seen per base, under DirRules.relayCacheKey. */
    private val relays = ConcurrentHashMap<String, String>()
    /** Who the last resolve was for (the last org named); the trouble re-resolve asks again for them. */
    @Volatile private var lastOrg: String? = null
    @Volatile private var lastId: String? = null

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /** [url] with its host on the rotor's suffix [idx]; hosts off the accepted suffixes stay. */
    private fun onSuffix(url: String, idx: Int): String {
        val u = url.toHttpUrlOrNull() ?: return url
        val host = DirRules.hostOnSuffix(u.host, idx) ?: return url
        return runCatching { u.newBuilder().host(host).build().toString() }.getOrDefault(url)
    }

    /** One request: GET [path] under BASE, or a JSON POST of [body]. The reply's text, or null
     *  when no answer came; a failure counts against the rotor and the trouble streak. */
    private fun call(path: String, body: JSONObject? = null): String? {
        val idx = rotor.current()
        val req = Request.Builder().url(onSuffix(BASE + path, idx))
        if (body != null) req.post(body.toString().toRequestBody(JSON))
        return try {
            http.newCall(req.build()).execute().use { r ->
                if (DirRules.shouldTryNext(r.code)) { trouble(idx); null }
                else { rotor.ok(); streak.ok(); r.body?.string() }
            }
        } catch (e: IOException) {
            if (DirRules.isNetFailure(e)) trouble(idx)
            null
        }
    }

    /** The reply as a JSON object, null when no answer came or it was no object. */
    private fun objOrNull(path: String, body: JSONObject? = null): JSONObject? =
        call(path, body)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun obj(path: String, body: JSONObject? = null): JSONObject = objOrNull(path, body) ?: JSONObject()

    /** [k]'s text in [o], null when blank or the literal "null". */
    private fun str(o: JSONObject?, k: String) = o?.optString(k)?.takeIf { it.isNotBlank() && it != "null" }

    /** Throws when no answer came, so that a poll keeps the list it had. */
    private fun arr(path: String): JSONArray =
        (call(path) ?: throw IOException("no answer: $path")).let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

    /** Counts a failure; after a streak, resolves again (once per MIN_INTERVAL_MS) and reconnects
     *  the running Net when BASE moved. */
    private fun trouble(idx: Int) {
        rotor.fail(idx)
        if (!streak.fail() || !troubleGate.tryPass()) return
        val id = lastId ?: return
        val was = BASE
        resolve(lastOrg, id)
        if (BASE != was) liveMain?.get()?.let { m -> m.ui.post { m.net.restartForBase() } }
    }

    /** Asks the server which base serves [org] and [deviceId]; rate-gated unless a login names the org. */
    fun resolveBase(org: String?, deviceId: String) {
        lastOrg = org ?: lastOrg; lastId = deviceId
        if (org != null || authGate.tryPass()) resolve(org, deviceId)
    }

    private fun resolve(org: String?, deviceId: String) {
        val j = obj("/public/resolve?org=${enc(org ?: "")}&device_id=${enc(deviceId)}")
        val base = DirRules.acceptResolve(j.optString("source"), j.optString("api_base")) ?: return
        BASE = base; baseResolved = true
    }

    /** The config's relay, trimmed; without one, the last known for this base, else "". */
    fun relayFromConfig(raw: String): String {
        val key = DirRules.relayCacheKey(BASE)
        val r = raw.trim()
        if (r.isEmpty() || r == "null") return relays[key] ?: ""
        relays[key] = r
        return r
    }

    fun relayFresh(raw: String): String? = relayFromConfig(raw).ifBlank { null }

    fun deviceConfig(deviceId: String): JSONObject = obj("/device/config?device_id=${enc(deviceId)}")

    /** A per-device token, issued to commanders only. */
    fun issueToken(deviceId: String): String? =
        obj("/device/token", JSONObject().put("device_id", deviceId)).optString("token").ifBlank { null }

    fun siblingChannels(deviceId: String): JSONArray = arr("/device/siblings?device_id=${enc(deviceId)}")

    /** Reports presence; the reply's directives, or null when it failed. */
    fun heartbeat(token: String, deviceId: String, name: String, lat: Double?, lng: Double?, battery: Int?, accuracy: Float?,
                  profile: String = "radio", channel: String? = null, channelHost: String? = null, deviceToken: String? = null): ChanDirective? {
        val b = JSONObject().put("device_id", deviceId).put("name", name).put("lat", lat).put("lng", lng)
            .put("battery", battery).put("accuracy", accuracy?.toDouble()).put("profile", profile)
            .put("channel", channel).put("channel_host", channelHost).put("device_token", deviceToken)
        if (DirRules.legacySecretAllowed(BASE)) b.put("token", token)
        val j = objOrNull("/device/heartbeat", b) ?: return null
        val mv = j.optJSONObject("move")
        return ChanDirective(j.optBoolean("check_update"), if (j.has("silent")) j.optBoolean("silent") else null,
            str(mv, "slug"), str(mv, "host"), str(mv, "reason"))
    }

    fun reportCells(token: String, deviceId: String, cells: JSONArray, wifi: JSONArray, lat: Double?, lng: Double?, accuracy: Float?, ageS: Double?) {
        val b = JSONObject().put("device_id", deviceId).put("cells", cells).put("wifi", wifi).put("lat", lat)
            .put("lng", lng).put("accuracy", accuracy?.toDouble()).put("age_s", ageS)
        if (DirRules.legacySecretAllowed(BASE)) b.put("token", token)
        call("/device/cells", b)
    }

    private fun entries(a: JSONArray): List<RosterEntry> = (0 until a.length()).mapNotNull { i ->
        val o = a.optJSONObject(i) ?: return@mapNotNull null
        RosterEntry(o.optString("name"), o.optBoolean("online"), str(o, "org"), str(o, "org_name"), o.optString("slug"), o.optString("peer_id"))
    }

    fun orgRoster(tenantId: String): List<RosterEntry> = entries(arr("/org/roster?tenant_id=${enc(tenantId)}"))

    fun deviceContacts(deviceId: String): List<RosterEntry> = entries(arr("/device/contacts?device_id=${enc(deviceId)}"))

    fun deviceEvents(deviceId: String): JSONArray = arr("/device/events?device_id=${enc(deviceId)}")

    /** Raises an SOS; throws when it was not taken. */
    fun deviceSos(deviceId: String, name: String, lat: Double?, lng: Double?) {
        val j = obj("/device/sos", JSONObject().put("device_id", deviceId).put("name", name).put("lat", lat).put("lng", lng))
        if (!j.optBoolean("ok")) throw IOException("sos not taken: " + j.optString("error"))
    }

    fun createCall(deviceId: String, kind: String, lat: Double?, lng: Double?, groupId: Int?): Boolean =
        obj("/device/call", JSONObject().put("device_id", deviceId).put("kind", kind).put("lat", lat)
            .put("lng", lng).put("group_id", groupId)).optBoolean("ok")

    /** Moves [target] to a channel; null when done, else "exempt", "denied" or another error. */
    fun setPeerChannel(token: String, deviceId: String, target: String, slug: String?, id: Int?): String? {
        val j = obj("/device/peer-channel", JSONObject().put("token", token).put("device_id", deviceId)
            .put("target", target).put("slug", slug).put("id", id))
        return if (j.optBoolean("ok")) null else j.optString("error").ifBlank { "failed" }
    }

    /** Logs a responder in on this device; null when done, else the message to show. */
    fun responderLogin(org: String, user: String, pass: String, deviceId: String): String? {
        val j = objOrNull("/device/login", JSONObject().put("org", org).put("user", user).put("password", pass)
            .put("device_id", deviceId)) ?: return L.t(R.string.net_offline)
        return if (j.optBoolean("ok")) null else j.optString("error").ifBlank { L.t(R.string.net_offline) }
    }
}
