// Stand-in for the push-to-talk relay (the WebSocket service that the device config names as relay_ws):
// rooms by tenant-or-host and channel, one talker at a time, audio forwarding, member and speaker reports,
// private calls. It speaks PttClient's protocol (see PttClient's KDoc).
package il.lansafen.kesher.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** The relay: every upgraded request becomes one member connection. */
class Relay {
    /** Members that share one floor: a channel's room or a private call. */
    private class Group { val members = LinkedHashSet<Conn>(); var talker: Conn? = null }

    private val rooms = HashMap<String, Group>()

    fun upgrade(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Conn())

    private inner class Conn : WebSocketListener() {
        var ws: WebSocket? = null
        var id = ""; var name = ""; var rx = false
        var room: Group? = null; var call: Group? = null
        /** Where this member talks and listens: its call while it has one, else its room. */
        val group get() = call ?: room

        fun send(m: JSONObject) { ws?.send(m.toString()) }
        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Relay) { onText(this, JSONObject(text)) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(this@Relay) {
            val g = group
            if (g != null && g.talker === this) audience(g).forEach { if (it !== this) it.ws?.send(bytes) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        fun gone() = synchronized(this@Relay) { leaveCall(this); leaveRoom(this) }
    }

    private fun onText(c: Conn, m: JSONObject) {
        when (m.getString("t")) {
            "join" -> {
                leaveRoom(c)
                c.id = m.getString("id"); c.name = m.getString("name"); c.rx = m.optBoolean("rx")
                val g = rooms.getOrPut(m.getString("room") + "/" + m.getString("ch")) { Group() }
                g.members += c; c.room = g
                members(g); c.group?.let { c.send(speakerMsg(it)) }
            }
            "floor" -> {
                val g = c.group ?: return
                if (g.talker != null && g.talker !== c) { c.send(JSONObject().put("t", "deny")); return }
                g.talker = c; c.send(JSONObject().put("t", "grant")); speaker(g)
            }
            "release" -> c.group?.let { if (it.talker === c) { it.talker = null; speaker(it) } }
            "call" -> {
                leaveCall(c)
                val ids = m.getJSONArray("peers").let { a -> List(a.length()) { a.getString(it) } }
                val peers = ids.mapNotNull { id -> rooms.values.flatMap { it.members }.firstOrNull { it.id == id && !it.rx && it !== c } }
                if (peers.isEmpty()) { c.send(callMsg(emptyList())); return }
                val call = Group()
                (listOf(c) + peers).forEach { p ->
                    leaveCall(p)
                    p.room?.let { if (it.talker === p) { it.talker = null; speaker(it) } }
                    call.members += p; p.call = call
                }
                callChanged(call)
            }
            "hangup" -> c.call?.members?.toList()?.forEach { leaveCall(it) }
        }
    }

    /** [c] leaves its call; a call left with one member ends. */
    private fun leaveCall(c: Conn) {
        val g = c.call ?: return
        g.members -= c; c.call = null
        if (g.talker === c) g.talker = null
        c.send(callMsg(emptyList())); c.room?.let { c.send(speakerMsg(it)) }
        if (g.members.size < 2) g.members.toList().forEach { leaveCall(it) }
        else callChanged(g)
    }

    /** Tells each member of call [g] who else is in it, and who talks there. */
    private fun callChanged(g: Group) =
        g.members.forEach { p -> p.send(callMsg(g.members.filter { it !== p }.map { it.name })); p.send(speakerMsg(g)) }

    /** [c] leaves its room, freeing the floor if it held it. */
    private fun leaveRoom(c: Conn) {
        val g = c.room ?: return
        g.members -= c; c.room = null
        if (g.talker === c) { g.talker = null; speaker(g) }
        members(g)
    }

    /** Who hears [g]: a call's members, or the room's members that are not in a call. */
    private fun audience(g: Group) = g.members.filter { it.group === g }

    private fun members(g: Group) {
        val list = JSONArray(g.members.map { JSONObject().put("id", it.id).put("name", it.name) })
        g.members.forEach { it.send(JSONObject().put("t", "members").put("list", list)) }
    }

    private fun speaker(g: Group) = audience(g).forEach { it.send(speakerMsg(g)) }

    private fun speakerMsg(g: Group) = JSONObject().put("t", "speaker").apply {
        g.talker?.let { put("name", it.name).put("id", it.id) }
    }

    private fun callMsg(names: List<String>) = JSONObject().put("t", "call").put("with", JSONArray(names))
}
