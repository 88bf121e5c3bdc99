package il.lansafen.kesher.stub

// Stand-in for the dispatch server's HTTP API (what il.lansafen.kesher.Api calls): tenants,
// responders and sibling hosts come from data.json; devices, tokens, moves and events live in
// memory and come only from what the devices send.

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

class Dispatch(private val data: JSONObject, private val apk: File?, private val stub: StubServer) : Dispatcher() {

    /** What the server knows of one device. */
    private class Dev(val id: String) {
        var tenant: JSONObject? = null
        var name = "unit-" + id.takeLast(4)
        var rank: String? = null
        var seen = 0L
        var channel: String? = null
        var host: String? = null
        var lat: Double? = null
        var lng: Double? = null
        var cells: JSONObject? = null
        var move: JSONObject? = null
        var offered = false
    }

    private val devs = HashMap<String, Dev>()
    private val tokens = HashMap<String, String>()          // token -> commander's device id
    private val events = ArrayList<JSONObject>()            // each with its "tenant"
    private val apkSha = apk?.let { f ->
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    }

    private fun list(key: String) = data.optJSONArray(key) ?: JSONArray()
    private fun objs(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun dev(id: String) = devs.getOrPut(id) { Dev(id) }
    private fun refused(id: String) = (0 until list("refused").length()).any { list("refused").optString(it) == id }
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)
    private val ok get() = JSONObject().put("ok", true)
    private fun now() = System.currentTimeMillis()

    /** A tenant's own channels, then the sibling hosts' channels with their host. */
    private fun channels(t: JSONObject): List<JSONObject> = objs(t.getJSONArray("channels")).map { JSONObject(it.toString()) } +
        objs(list("siblings")).flatMap { s ->
            objs(s.getJSONArray("channels")).map { JSONObject(it.toString()).put("host", s.getString("host")).put("host_name", s.getString("name")) }
        }

    private fun entry(d: Dev) = JSONObject().put("name", d.name).put("online", now() - d.seen < 20_000)
        .put("org", d.tenant?.optString("org")).put("org_name", d.tenant?.optString("name"))
        .put("slug", d.channel ?: "").put("peer_id", d.id)

    private fun members(tenantId: String?) = devs.values.filter { it.tenant != null && it.tenant?.getString("id") == tenantId }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (path.startsWith("/relay")) return stub.relay.upgrade(request)
        if (path == "/files/update.apk" && apk != null) return MockResponse().setBody(Buffer().apply { writeAll(apk.source()) })
        val q = { k: String -> url.queryParameter(k) ?: "" }
        val b = if (request.method == "POST") runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return MockResponse().setResponseCode(400) else JSONObject()
        val out: Any = synchronized(this) { answer(path.removePrefix("/api"), q, b) } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(out.toString())
    }

    private fun answer(path: String, q: (String) -> String, b: JSONObject): Any? = when (path) {
        "/public/resolve" ->
            if (q("org").isEmpty() || objs(list("tenants")).any { it.optString("org") == q("org") })
                JSONObject().put("source", "local").put("api_base", stub.base)
            else err("unknown organization")
        "/public/update-manifest" ->
            if (apk == null) JSONObject().put("available", false)
            else JSONObject().put("available", true).put("package", q("package"))
                .put("version_code", (q("current_code").toIntOrNull() ?: 0) + 1)
                .put("sha256", apkSha).put("apk_url", "/files/update.apk")
        "/device/login" -> login(b)
        "/device/config" -> config(q("device_id"))
        "/device/token" -> dev(b.optString("device_id")).let { d ->
            if (d.rank != "commander") err("denied")
            else JSONObject().put("token", java.util.UUID.randomUUID().toString()).also { tokens[it.getString("token")] = d.id }
        }
        "/device/heartbeat" -> dev(b.optString("device_id")).let { d ->
            d.seen = now()
            b.optString("name").takeIf { it.isNotBlank() }?.let { d.name = it }
            d.channel = b.optString("channel").takeIf { it.isNotBlank() }
            d.host = b.optString("channel_host").takeIf { it.isNotBlank() }
            d.lat = b.optDouble("lat").takeIf { !it.isNaN() }
            d.lng = b.optDouble("lng").takeIf { !it.isNaN() }
            val offer = apk != null && !d.offered
            d.offered = d.offered || offer
            ok.put("silent", d.tenant?.optBoolean("silent") ?: false).put("check_update", offer)
                .put("move", d.move.also { d.move = null })
        }
        "/device/cells" -> { dev(b.optString("device_id")).cells = b; ok }
        "/org/roster" -> JSONArray(members(q("tenant_id")).map(::entry))
        "/device/contacts" -> dev(q("device_id")).let { d ->
            JSONArray(members(d.tenant?.getString("id")).filter { it !== d }.map(::entry))
        }
        "/device/siblings" -> JSONArray(dev(q("device_id")).tenant?.let { t -> channels(t).filter { it.has("host") } } ?: emptyList<Any>())
        "/device/events" -> dev(q("device_id")).let { d ->
            JSONArray(events.filter { d.tenant != null && it.getString("tenant") == d.tenant?.getString("id") }.reversed())
        }
        "/device/call" -> raise(b, b.optString("kind"))
        "/device/sos" -> raise(b, "sos")
        "/device/peer-channel" -> move(b)
        else -> null
    }

    private fun login(b: JSONObject): JSONObject {
        val id = b.optString("device_id")
        val t = objs(list("tenants")).firstOrNull { it.optString("org") == b.optString("org") } ?: return err("Unknown organization")
        val r = objs(list("responders")).firstOrNull { it.optString("org") == b.optString("org") && it.optString("user") == b.optString("user") }
            ?: return err("Unknown user")
        if (r.optString("password") != b.optString("password")) return err("Wrong password")
        if (refused(id)) return err("This device is blocked")
        dev(id).apply { tenant = t; name = r.getString("user"); rank = r.optString("rank") }
        return ok
    }

    private fun config(id: String): JSONObject {
        if (refused(id)) return JSONObject().put("ok", false).put("denied", true)
        val d = dev(id)
        val t = d.tenant ?: return JSONObject().put("ok", false).put("unassigned", true)
        return ok.put("tenant_id", t.getString("id")).put("tenant_name", t.getString("name")).put("name", d.name)
            .put("relay_ws", stub.relayWs).put("channels", JSONArray(channels(t)))
            .put("default_channel", t.optString("default_channel")).put("channel_locked", false)
            .put("last_active_channel", d.channel).put("last_active_host", d.host)
            .put("rx_only", false).put("rank", d.rank)
    }

    /** Records a call or an SOS as an event of the device's tenant. */
    private fun raise(b: JSONObject, kind: String): JSONObject {
        val d = dev(b.optString("device_id"))
        val t = d.tenant ?: return err("unassigned")
        if (kind.isBlank()) return err("no kind")
        val chan = channels(t).firstOrNull { it.optInt("id") == b.optInt("group_id", -1) }?.getString("slug") ?: d.channel
        events.add(JSONObject().put("tenant", t.getString("id")).put("id", "ev-${events.size + 1}").put("kind", kind)
            .put("message", "${if (kind == "sos") "SOS" else kind} — ${b.optString("name").ifBlank { d.name }}")
            .put("created_at", now() / 1000.0).put("event_channel", chan).put("planned", false)
            .put("lat", b.opt("lat")).put("lng", b.opt("lng")))
        return ok
    }

    /** A commander's move of another device: queued for that device's next heartbeat. */
    private fun move(b: JSONObject): JSONObject {
        val from = tokens[b.optString("token")]?.takeIf { it == b.optString("device_id") }?.let(devs::get) ?: return err("denied")
        val t = devs[b.optString("target")]?.takeIf { it.tenant === from.tenant } ?: return err("unknown device")
        if (t.rank == "exempt") return err("exempt")
        val ch = if (b.optString("slug").isNotBlank() && b.optString("slug") != "null") JSONObject().put("slug", b.getString("slug"))
            else channels(from.tenant!!).firstOrNull { it.optInt("id") == b.optInt("id", -1) } ?: return err("unknown channel")
        t.move = JSONObject().put("slug", ch.getString("slug")).put("host", ch.opt("host")).put("reason", "commander")
        return ok
    }
}
