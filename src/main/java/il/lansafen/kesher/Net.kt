package il.lansafen.kesher

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Net(private val ctx: Context, private val scope: CoroutineScope) {

    companion object {
        private const val BEAT_MS = 5000L
        private const val RETRY_MS = 15_000L
        private const val TAG = "KesherNet"
    }

    /** A tenant channel; [host] is set for channels served by another host. */
    data class Chan(
        val slug: String, val name: String, val host: String?,
        val color: String? = null, val hostName: String? = null,
        val id: Int = 0, val plainName: String = name,
    )

    data class Config(
        val tenantId: String, val tenantName: String, val name: String, val relayWs: String,
        val channels: List<Chan>,
        val defaultChannel: String?, val forcedChannel: String?,
        val forcedHost: String?, val channelLocked: Boolean,
        val lastActive: String?, val lastActiveHost: String?,
        val rxOnly: Boolean, val rank: String?,
    )

    /** An entry of the event feed. */
    data class Ev(
        val id: String, val title: String, val kind: String, val atMs: Long,
        val channel: String? = null, val planned: Boolean = false,
        val lat: Double? = null, val lng: Double? = null,
    )

    var config: Config? = null; private set
    var fault: String? = null; private set
    /** The server's "unassigned" flag from the last config fetch; cleared once a config is accepted. */
    @Volatile var unassigned: Boolean = false; private set
    /** Emergency-only pause flag, mirrored from the heartbeat reply. */
    @Volatile var silent: Boolean = false; private set

    /** Live PTT engine for the tenant. */
    var ptt: PttClient? = null; private set

    var onChanged: (() -> Unit)? = null
    /** Who is speaking on the emergency channel; invoked with nulls when it closes. */
    var onEmergencySpeaker: ((String?, String?) -> Unit)? = null
    /** Who is speaking on a monitored channel, with the channel's address line. */
    var onMonitorSpeaker: ((String?, String?, String?) -> Unit)? = null

    private var beat: Job? = null
    private var beatN = 0
    private var connJob: Job? = null
    private var updateJob: Job? = null
    private var evPoll: Job? = null
    private var rosterPoll: Job? = null
    private var emon: PttClient? = null
    private var emonSpk: Job? = null
    private var emonWatch: Job? = null
    @Volatile private var pendingMonitors: List<MonChan>? = null

    /** Cached identity; reset by [reidentify]. */
    @Volatile private var deviceIdCache: String? = null

    var events: List<Ev> = emptyList(); private set
    var roster: List<Api.RosterEntry> = emptyList(); internal set
    var contacts: List<Api.RosterEntry> = emptyList(); internal set

    internal val loc = Loc(ctx)

    /** Re-reads the relay address from the device config, null on any failure. */
    private val freshRelay: () -> String? = {
        runCatching { Api.relayFresh(Api.deviceConfig(deviceId).optString("relay_ws")) }.getOrNull()
    }

    var siblingChannels: List<MonChan> = emptyList(); private set

    /** Active cross-tenant monitors: key "host|slug" → live listener client. */
    private val monitors = LinkedHashMap<String, PttClient>()
    private var monitorSel: List<MonChan> = emptyList()

    /** Device identity: the IMEI when readable, else ANDROID_ID; cached once resolved. */
    val deviceId: String
        get() = deviceIdCache ?: (readImei() ?: androidId()).also { deviceIdCache = it }

    /** Device identity, or null when it can't be read or is blank. */
    fun deviceIdOrNull(): String? = runCatching { deviceId }.getOrNull()?.takeIf { it.isNotBlank() }

    /** True when a real IMEI is readable right now. */
    fun hasImei(): Boolean = readImei() != null

    /** Drop the cached identity so the next deviceId read resolves it again. */
    fun reidentify() { deviceIdCache = null }

    /** Restart location updates. */
    fun refreshLocation() { loc.start() }

    private fun readImei(): String? = runCatching {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return@runCatching null
        val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else @Suppress("DEPRECATION") tm.deviceId
        id?.trim()?.takeIf { it.length >= 14 && it.all(Char::isDigit) }   // at least 14 digits; rejects empty/garbage
    }.getOrNull()   // null when no SIM/permission — caller falls back

    private fun androidId(): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    fun start() {
        RadioService.ensure(ctx, ctx.getString(R.string.svc_radio_on))
        loc.start()
        connJob?.cancel()
        connJob = scope.launch { connect() }
        updateJob?.cancel()
        updateJob = scope.launch(Dispatchers.IO) {
            delay(60_000)   // first update check after a minute
            while (true) {
                config?.let { Updater.run(ctx, it.tenantId, deviceId) }
                delay(30 * 60_000)   // then every 30 min
            }
        }

    }

    fun stop() {
        connJob?.cancel(); connJob = null
        RadioService.halt(ctx)
        loc.stop()
        updateJob?.cancel(); updateJob = null
        beat?.cancel(); beat = null
        evPoll?.cancel(); evPoll = null
        rosterPoll?.cancel(); rosterPoll = null
        stopEmon()
        ptt?.disconnect(); ptt = null
    }

    private suspend fun connect() {
        fault = ctx.getString(R.string.net_connecting); notifyUi()
        // Resolve the server base before the first config fetch.
        if (config == null && !Api.baseResolved) {
            withContext(Dispatchers.IO) { Api.resolveBase(null, deviceId) }
        }
        val cfg = withContext(Dispatchers.IO) { runCatching { fetchConfig() } }
            .getOrElse { fault = it.message ?: it.javaClass.simpleName; notifyUi(); retryLater(); return }
        // A null config means fetchConfig has already set the fault and notified the UI.
        if (cfg == null) { retryLater(); return }   // fetchConfig already set fault

        // Token failures are swallowed so a commander still connects without one.
        if (cfg.rank.equals("commander", true)) withContext(Dispatchers.IO) {
            runCatching { ensureDeviceToken() }   // commanders get a per-device token
        }
        // Config must be assigned before the scan is restored below, because setMonitors returns
        // without connecting anything while config is null or has no relay.
        config = cfg; fault = null
        startPtt(cfg)
        // The pending scan is cleared before it is applied, so a later reconnect does not apply it
        // again.
        pendingMonitors?.let { pendingMonitors = null; setMonitors(it) }   // restore the carried scan
        startHeartbeat(cfg)
        startEventPoll()
        startRosterPoll(cfg)
        notifyUi()
    }

    /** Base changed at runtime: stop everything and reconnect through the current
     *  Api.BASE, carrying the monitor scan across the reconnect. */
    fun restartForBase() {
        // The scan is captured first because stopMonitors empties monitorSel.
        val carry = monitorSel
        stopMonitors()
        stop()
        // With config cleared, the update loop skips its checks and connect may resolve the base
        // again until the new config arrives.
        config = null
        // An empty scan becomes null so connect skips setMonitors entirely.
        pendingMonitors = carry.takeIf(List<MonChan>::isNotEmpty)
        Log.i(TAG, "base changed -> reconnecting on " + Api.BASE + " (scan=" + carry.size + ")")
        start()
    }

    private fun retryLater() {
        // The retry replaces connJob so stop() can cancel a pending retry; retries continue every
        // 15 s until a config is accepted.
        connJob = scope.launch {
            delay(RETRY_MS)
            connect()
        }
    }

    @Throws(UnsupportedEncodingException::class)
    internal fun fetchConfig(): Config? {
        // blank or literal "null" → null
        fun str(o: JSONObject, key: String): String? =
            o.optString(key).takeIf { it.isNotBlank() && it != "null" }

        val j = Api.deviceConfig(deviceId)
        // Recorded even when the reply is not ok; reset once the channel list has been parsed.
        unassigned = j.optBoolean("unassigned")
        if (!j.optBoolean("ok")) {
            fault = ctx.getString(
                when {
                    j.optBoolean("denied") -> R.string.net_denied
                    j.optBoolean("unassigned") -> R.string.net_unassigned
                    else -> R.string.net_offline
                }
            ) + "  " + deviceId
            notifyUi()
            return null
        }
        val chans = ArrayList<Chan>()
        j.optJSONArray("channels")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val slug = c.optString("slug").takeIf(String::isNotBlank) ?: continue
                val host = str(c, "host")
                // When host_name is absent, the host itself is the displayed host name.
                val hostName = str(c, "host_name") ?: host
                val plain = c.optString("name").ifBlank { slug }
                // Example: name "Ops", host_name "North" gives "Ops · North"; a name already
                // ending in "North" is left as is, and home channels never get a suffix.
                val name = if (host != null && hostName != null && !plain.endsWith(hostName)) "$plain · $hostName" else plain
                chans.add(Chan(slug, name, host, str(c, "color"), hostName, c.optInt("id", 0), plain))
            }
        }
        unassigned = false
        return Config(
            j.optString("tenant_id"), j.optString("tenant_name"), j.optString("name"),
            Api.relayFromConfig(j.optString("relay_ws")), chans,
            str(j, "default_channel"), str(j, "forced_channel"), str(j, "forced_channel_host"),
            j.optBoolean("channel_locked"),
            str(j, "last_active_channel"), str(j, "last_active_host"),
            j.optBoolean("rx_only"), str(j, "rank"),
        )
    }

    private fun startPtt(cfg: Config) {
        // The Throwable only records the call stack in the log.
        Log.i("KPTT", "startPtt (had client=" + (ptt != null) + ")", Throwable("startPtt"))
        // The old talker and its emergency listener are shut before a new client replaces them.
        ptt?.disconnect()
        stopEmon()
        if (cfg.relayWs.isBlank()) {
            fault = ctx.getString(R.string.net_no_relay); notifyUi(); return
        }
        val c = PttClient(
            cfg.relayWs, cfg.tenantId, cfg.name, deviceId,
            audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager,
            captureMic = false,
        )
        c.resolveRelay = freshRelay
        // An rxOnly config keeps the talker locked against transmitting.
        c.locked.value = cfg.rxOnly; c.muted.value = false
        ptt = c
        // pinned → last active → default; never the emergency channel, else the first home channel
        val slug = (cfg.forcedChannel ?: cfg.lastActive ?: cfg.defaultChannel)
            ?.takeUnless { it.contains("emergency", true) }
            ?: cfg.channels.firstOrNull { !it.slug.contains("emergency", true) && it.host == null }?.slug
        Log.i(
            TAG,
            "join: $slug (pin=${cfg.forcedChannel} last=${cfg.lastActive} default=${cfg.defaultChannel}) as ${cfg.name} @ ${cfg.tenantId}"
        )
        if (slug != null) {
            // If the pinned and last-active slugs match, the pinned host wins; the home-channel
            // fallback always joins on the home host.
            val host = when (slug) {
                cfg.forcedChannel -> cfg.forcedHost
                cfg.lastActive -> cfg.lastActiveHost
                else -> null
            }
            if (host != null) c.connectIn(host, slug) else c.connect(slug)
        }
        startEmon(cfg, c)
    }

    fun selectChannel(slug: String, host: String? = null) {
        val p = ptt ?: return
        // A channel lock blocks user selection only; heartbeat directives still move the client.
        if (config?.channelLocked == true) return
        if (host != null) p.connectIn(host, slug) else p.connect(slug)
    }

    // ── RX-only monitoring of channels on sibling hosts ──────────────────────
    // Each monitored channel gets its own independent PttClient, so the main
    // ptt stays untouched.

    /** A channel on a sibling host, for RX-only monitoring. */
    data class MonChan(val slug: String, val name: String, val host: String, val hostName: String)

    private val monPrefs: SharedPreferences get() = ctx.getSharedPreferences("kesher_ui", Context.MODE_PRIVATE)

    /** Currently listening "host|slug" keys. */
    val monitoredKeys: List<String> get() = monitors.keys.toList()

    /** Fetch the sibling hosts' channels on IO, store them and hand them to [done] on Main. */
    fun loadSiblingChannels(done: (List<MonChan>) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // No answer keeps the stored list, and done is not called.
            val arr = runCatching { Api.siblingChannels(deviceId) }.getOrNull() ?: return@launch
            val list = ArrayList<MonChan>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val host = o.optString("host").takeIf(String::isNotBlank) ?: continue
                // Missing slug and name fall back to fixed defaults; a missing host_name shows the
                // host.
                val slug = o.optString("slug").ifBlank { "operational" }
                val name = o.optString("name").ifBlank { "\u05de\u05d1\u05e6\u05e2\u05d9" }
                val hostName = o.optString("host_name").ifBlank { host }
                list.add(MonChan(slug, name, host, hostName))
            }
            siblingChannels = list
            // The list is stored before done runs, so siblingChannels already holds it inside the
            // callback.
            withContext(Dispatchers.Main) { done(list) }
        }
    }

    /** The stored per-device token for the current base, or null. */
    fun getDeviceToken(): String? =
        monPrefs.getString(devTokenKey(), null)?.takeIf { it.isNotBlank() }

    /** Moked keeps the bare key, civil a fixed legacy key; every other base gets its own key. */
    private fun devTokenKey(): String {
        return when (DirRules.roleOf(Api.BASE)) {
            "moked" -> "dev_token"
            "civil" -> "dev_token|https://civil.alpha-poc.co.il/api"
            else -> "dev_token|" + Api.BASE
        }
    }

    /** Issue and store a per-device token once; no-op when one is stored or none is issued. */
    @Throws(UnsupportedEncodingException::class)
    fun ensureDeviceToken() {
        // A stored token is never refreshed here.
        if (getDeviceToken() != null) return
        val tok = Api.issueToken(deviceId) ?: return
        monPrefs.edit().putString(devTokenKey(), tok).apply()
        Log.i(TAG, "per-device token stored")
    }

    fun savedMonitorKeys(): Set<String> =
        monPrefs.getStringSet("scan_chans", emptySet()) ?: emptySet()

    fun saveMonitorKeys(keys: Set<String>) {
        monPrefs.edit().putStringSet(
            "scan_chans",
            keys
        ).apply()
    }

    /** Bring the live monitor set in line with [sel]: disconnect the removed channels and,
     *  when a relay is known, connect the newly added ones as independent RX-only clients.
     *  Pass empty to stop all monitoring. */
    fun setMonitors(sel: List<MonChan>) {
        monitorSel = sel
        val cfg = config
        // Keys use the same "host|slug" form as the monitors map, so both sides can be compared
        // directly.
        val want = sel.associateBy { it.host + "|" + it.slug }
        // drop unwanted
        monitors.keys.toList().forEach { k ->
            if (!want.containsKey(k)) { monitors.remove(k)?.disconnect() }
        }
        // Without a relay, added channels stay recorded in monitorSel but are not connected;
        // removals above still apply.
        if (cfg == null || cfg.relayWs.isBlank()) return
        // add new
        want.forEach { (k, mc) ->
            if (monitors.containsKey(k)) return@forEach
            val c = PttClient(
                cfg.relayWs, mc.host, cfg.name,
                "$deviceId.${mc.host}",
                audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager,
                captureMic = false, rxOnly = true,
            )
            c.resolveRelay = freshRelay
            c.locked.value = true; c.muted.value = false
            monitors[k] = c
            // report who speaks on this channel, with its address line
            val addr = "${mc.hostName} · ${mc.name}"
            scope.launch { NetSetMonitors(c, this@Net, addr)(this) }
            c.connect(mc.slug)
        }
    }

    fun stopMonitors() {
        monitorSel = emptyList()
        monitors.values.forEach { it.disconnect() }; monitors.clear()
    }

    /** Current speaker on the emergency channel, if it is open. */
    val emergencySpeakerId: String? get() = emon?.speakerId?.value

    /** Watch the talker's channel and listen on the tenant's emergency channel while the talker is elsewhere. */
    private fun startEmon(cfg: Config, talker: PttClient) {
        stopEmon()
        // Only a home-host emergency channel is watched; with none, no watcher starts.
        val emergency = cfg.channels.firstOrNull { it.host == null && it.slug.contains("emergency", true) } ?: return
        if (cfg.relayWs.isBlank()) return
        emonWatch = scope.launch {
            // The emergency listener stays open while the talker is on any other channel,
            // including before the first join, and closes when the talker joins emergency so it is
            // not heard twice.
            NetStartEmon(talker, emergency, this@Net, cfg)(this)
        }
    }

    /** Passive RX-only client on the emergency channel; no-op when already open. */
    internal fun openEmon(cfg: Config, slug: String) {
        // Every channel change calls this, so it must be idempotent.
        if (emon != null) return                                   // already on it
        val c = PttClient(
            cfg.relayWs, cfg.tenantId, cfg.name, deviceId,
            audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager,
            captureMic = false, rxOnly = true,
        )
        c.resolveRelay = freshRelay          // relay-drift heal
        c.locked.value = true; c.muted.value = false
        emon = c
        // The collector is kept so dropEmon cancels it before disconnecting the client.
        emonSpk = scope.launch { NetOpenEmon(c, this@Net)(this) }
        Log.i(TAG, "emon: listening on ${cfg.tenantId}-$slug")
        c.connect(slug)
    }
    internal fun dropEmon() {
        emonSpk?.cancel(); emonSpk = null
        emon?.disconnect(); emon = null
        // Fires even when no listener was open, so the screen is cleared regardless.
        onEmergencySpeaker?.invoke(null, null)   // clear the screen's address line
    }
    private fun stopEmon() { emonWatch?.cancel(); emonWatch = null; dropEmon() }

    /** Report an SOS with the last known location; true when it was sent. */
    fun sendSos(): Boolean = runCatching {
        val loc0 = loc.last
        // Location may be null, and then null coordinates are sent; any exception makes this
        // return false.
        Api.deviceSos(deviceId, config?.name ?: "", loc0?.latitude, loc0?.longitude)
    }.onFailure { Log.w(TAG, "sos send failed: ${it.message}") }.isSuccess

    /** Heartbeat every [BEAT_MS]: reports presence and the live channel, and applies the
     *  reply's directives (update check, silent flag, channel move). */
    private fun startHeartbeat(cfg: Config) {
        beat?.cancel()
        beat = scope.launch(Dispatchers.IO) {
            while (true) {
                // A failed heartbeat leaves d null, so every directive below is skipped for that
                // beat and the loop keeps running.
                val d = runCatching {
                    val l = loc.last
                    // live channel state every beat; null until the first join
                    val curSlug = ptt?.channel?.value?.takeIf(String::isNotBlank)
                    val curHost = ptt?.channelHost?.value
                    Api.heartbeat(
                        Api.DEVICE_TOKEN, deviceId, cfg.name,
                        l?.latitude, l?.longitude, batteryPercent(), l?.accuracy,
                        profile = "radio", channel = curSlug, channelHost = curHost,
                        deviceToken = getDeviceToken(),
                    )
                }.getOrNull()
                // cell report on every 3rd beat, best-effort
                val tick = beatN++
                if (tick % 3 == 0) runCatching {
                    with(Cells) {
                        val l = loc.last
                        Api.reportCells(
                            Api.DEVICE_TOKEN, deviceId, read(ctx), wifi(ctx),
                            l?.latitude, l?.longitude, l?.accuracy,
                            l?.let { (System.currentTimeMillis() - it.time) / 1e3 },
                        )
                    }
                }
                // Directive-triggered checks pass true, unlike the periodic check in start().
                d?.takeIf(Api.ChanDirective::checkUpdate)
                    ?.let { Updater.run(ctx, cfg.tenantId, deviceId, true) }
                // Emergency-only pause: mirror the server flag; re-render
                // only when the value actually flips.
                d?.silent?.let { if (it != silent) { silent = it; notifyUi() } }
                d?.slug?.let { slug ->
                    // Move when the directive names another channel, or another host
                    // (a pin/lock also moves back to the home host).
                    val reason = d.reason ?: ""
                    val curChan = ptt?.channel?.value
                    val curChanHost = ptt?.channelHost?.value
                    // Example: the reply has no host, the current host is "X" and the reason is
                    // empty, so nothing moves; with reason "pin" or "lock" the client reconnects
                    // to the home host via connect(slug).
                    val explicitPin = reason == "pin" || reason == "lock"
                    val slugDiff = slug != curChan
                    val hostDiff = d.host != curChanHost && (d.host != null || explicitPin)
                    val move = slugDiff || hostDiff
                    Log.i("KPTT", "directive slug=${slug} host=${d.host} reason=${d.reason} mine=${curChan}@${curChanHost} move=${move}")
                    if (move)
                        // Channel moves are made on Main, like selectChannel.
                        withContext(Dispatchers.Main) { NetStartHeartbeatConnect(this@Net, d, slug)(this) }
                }
                // The delay follows the work, so each cycle lasts 5 s plus the time the calls
                // take.
                delay(BEAT_MS)
            }
        }
    }

    /** Poll the roster and the contacts on IO while connected. */
    private fun startRosterPoll(cfg: Config) {
        rosterPoll?.cancel()
        rosterPoll = scope.launch(Dispatchers.IO) { NetStartRosterPoll(cfg, this@Net)(this) }
    }

    /** Event poll every 10 s; notifies the UI only when the list changed. */
    private fun startEventPoll() {
        evPoll?.cancel()
        evPoll = scope.launch(Dispatchers.IO) {
            while (true) {
                runCatching { fetchEvents() }.onSuccess { fresh ->
                    if (fresh != events) { events = fresh; notifyUi() }
                }
                delay(10_000)
            }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun fetchEvents(): List<Ev> {
        val arr = Api.deviceEvents(deviceId)
        return (0 until arr.length()).mapNotNull { i ->
            val e = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = e.optString("id").takeIf(String::isNotBlank) ?: return@mapNotNull null
            // Title order: message, then addr, then kind; the literal "null" counts as absent, and
            // newlines are flattened to spaces.
            val title = listOf(e.optString("message"), e.optString("addr"))
                .firstOrNull { it.isNotBlank() && it != "null" }
                ?.replace("\n", " ")?.trim() ?: e.optString("kind")
            // created_at is in seconds, e.g. 1.5 becomes 1500 ms; when missing it becomes 0.
            Ev(id, title, e.optString("kind"), (e.optDouble("created_at", 0.0) * 1000).toLong(),
                e.optString("event_channel").takeIf { it.isNotBlank() && it != "null" },
                e.optBoolean("planned"), e.optDouble("lat").takeIf { !it.isNaN() }, e.optDouble("lng").takeIf { !it.isNaN() })
        }
    }

    /** Battery level 0..100 from BatteryManager, null when unreadable or out of range. */
    private fun batteryPercent(): Int? = runCatching {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 are reported as unknown rather than clamped.
        if (level !in 0..100) null else level
    }.getOrNull()

    /**
     * Posts to Main so callbacks from the IO loops always reach the UI on the main thread.
     */
    internal fun notifyUi() { scope.launch(Dispatchers.Main) { onChanged?.invoke() } }

    /** Provisioning from an intent is disabled; always returns false. */
    fun provisionFrom(intent: Intent): Boolean {
        return false
    }
}
