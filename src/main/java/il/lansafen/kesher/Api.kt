package il.lansafen.kesher

import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

// SKELETON: to be written for real (issue "Api").
object Api {
    @Volatile var BASE: String = System.getProperty("kesher.base") ?: DirRules.MOKED
    @Volatile var baseResolved = false
    val rotor = DirRules.Rotor(ApiRotorClock)
    val http: OkHttpClient = OkHttpClient()
    val DEVICE_TOKEN: String = BuildConfig.ALPHA_DEVICE_TOKEN

    data class RosterEntry(val name: String, val online: Boolean, val org: String?, val orgName: String?, val slug: String, val peerId: String)
    data class CallType(val text: String, val label: Int)
    data class CallContext(val lat: Double?, val lng: Double?, val groupId: Int?)
    data class ChanDirective(val checkUpdate: Boolean, val silent: Boolean?, val slug: String?, val host: String?, val reason: String?)
    data class Pin(val self: Boolean)
    data class PatrolCp(val seq: Int)

    fun resolveBase(org: String?, deviceId: String) {}
    fun relayFromConfig(raw: String): String = raw.trim()
    fun relayFresh(raw: String): String? = raw.trim().ifBlank { null }
    fun deviceConfig(deviceId: String): JSONObject = JSONObject()
    fun issueToken(deviceId: String): String? = null
    fun siblingChannels(deviceId: String): JSONArray = JSONArray()
    fun heartbeat(token: String, deviceId: String, name: String, lat: Double?, lng: Double?, battery: Int?, accuracy: Float?,
                  profile: String = "radio", channel: String? = null, channelHost: String? = null, deviceToken: String? = null): ChanDirective? = null
    fun reportCells(token: String, deviceId: String, cells: JSONArray, wifi: JSONArray, lat: Double?, lng: Double?, accuracy: Float?, ageS: Double?) {}
    fun orgRoster(tenantId: String): List<RosterEntry> = emptyList()
    fun deviceContacts(deviceId: String): List<RosterEntry> = emptyList()
    fun deviceEvents(deviceId: String): JSONArray = JSONArray()
    fun deviceSos(deviceId: String, name: String, lat: Double?, lng: Double?) {}
    fun createCall(deviceId: String, kind: String, lat: Double?, lng: Double?, groupId: Int?): Boolean = false
    fun setPeerChannel(token: String, deviceId: String, target: String, slug: String?, id: Int?): String? = "failed"
    fun responderLogin(org: String, user: String, pass: String, deviceId: String): String? = "failed"
}
