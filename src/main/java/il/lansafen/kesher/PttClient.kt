package il.lansafen.kesher

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Push-to-talk over the relay's WebSocket. Text frames are JSON objects with a type "t":
 * up go join {room, ch, id, name, rx}, floor, release, call {peers: [device ids]} and hangup;
 * down come members {list: [{id, name}]}, speaker {name, id} (both left out when nobody talks),
 * grant, deny and call {with: [names]} (empty when the call is over).
 * Binary frames are audio: one codec byte ([PCM] 16 kHz mono PCM16, or [OPUS]) and the payload.
 */
class PttClient(
    private val relayWs: String, private val tenant: String, private val name: String, private val deviceId: String,
    private val audioManager: AudioManager? = null, private val captureMic: Boolean, private val rxOnly: Boolean = false,
) {
    enum class State { IDLE, CONNECTING, READY, REQUESTING, TALKING, DENIED }
    /** One member of the joined channel. */
    data class Member(val id: String, val name: String)

    /** Gives a fresh relay address for a reconnect, null to keep the current one. Called off the main thread. */
    var resolveRelay: (() -> String?)? = null
    val locked = MutableStateFlow(false)
    val muted = MutableStateFlow(false)
    private val st = MutableStateFlow(State.IDLE)
    private val spk = MutableStateFlow<String?>(null)
    private val spkId = MutableStateFlow<String?>(null)
    private val chan = MutableStateFlow<String?>(null)
    private val chanHost = MutableStateFlow<String?>(null)
    private val mem = MutableStateFlow<List<Member>>(emptyList())
    private val peer = MutableStateFlow<String?>(null)
    val state: StateFlow<State> = st
    val speaker: StateFlow<String?> = spk
    val speakerId: StateFlow<String?> = spkId
    val channel: StateFlow<String?> = chan
    val channelHost: StateFlow<String?> = chanHost
    val members: StateFlow<List<Member>> = mem
    val inCallWith: StateFlow<String?> = peer

    private var url = relayWs
    @Volatile private var ws: WebSocket? = null
    private var retry: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val encoder by lazy { OpusEncoder(RATE) }
    private val decoder = OpusDecoder(RATE)
    private var mic: AudioRecord? = null
    private var track: AudioTrack? = null
    /** Guards what receiving touches: the speaker, RxTape's transmission, the decoder and the player. */
    private val rx = Any()
    /** RxTape has a transmission begun for the current speaker. */
    private var taping = false
    /** Counts transmissions; a microphone thread runs while its number is the current one. */
    @Volatile private var gen = 0

    fun connect(slug: String) = join(null, slug)
    fun connectIn(host: String, slug: String) = join(host, slug)

    @Synchronized private fun join(host: String?, slug: String) {
        stopTx(true)
        chanHost.value = host; chan.value = slug
        ws?.send(joinMsg()) ?: open()
    }

    /** Closes the socket and the audio; no reconnect follows. */
    @Synchronized fun disconnect() {
        retry?.cancel(); stopTx(true)
        val s = ws; ws = null
        s?.close(1000, null)
        heard(null, null); chan.value = null; chanHost.value = null; mem.value = emptyList(); peer.value = null
        st.value = State.IDLE
        gen++; closeMic()
        synchronized(rx) { track?.release(); track = null; decoder.release() }
    }

    /** Asks for the floor; state turns TALKING or DENIED. */
    @Synchronized fun pttDown() {
        if (locked.value || rxOnly || st.value != State.READY) return
        st.value = State.REQUESTING
        ws?.send(msg("floor"))
    }

    /** Releases the floor. */
    fun pttUp() = stopTx(true)

    fun callPeer(peerId: String, name: String) = callPeers(listOf(peerId to name))

    /** Puts this device and [peers] (device id to name) into a private call; [inCallWith] shows the relay's names. */
    fun callPeers(peers: List<Pair<String, String>>) {
        ws?.send(JSONObject().put("t", "call").put("peers", JSONArray(peers.map { it.first })).toString())
    }

    /** Ends the private call for all its members. */
    fun endCall() { ws?.send(msg("hangup")) }

    private fun msg(t: String) = JSONObject().put("t", t).toString()

    private fun joinMsg() = JSONObject().put("t", "join").put("room", chanHost.value ?: tenant).put("ch", chan.value)
        .put("id", deviceId).put("name", name).put("rx", rxOnly).toString()

    @Synchronized private fun open() {
        st.value = State.CONNECTING
        ws = http.newWebSocket(Request.Builder().url(url).build(), Listener()).also { it.send(joinMsg()) }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@PttClient) { if (webSocket === ws) st.value = State.READY }
        }
        override fun onMessage(webSocket: WebSocket, text: String) { if (webSocket === ws) onText(JSONObject(text)) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { if (webSocket === ws) onAudio(bytes.toByteArray()) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); dropped(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
    }

    /** The socket dropped: after [RETRY_MS] a new one joins the same channel, on [resolveRelay]'s address if it gives one. */
    @Synchronized private fun dropped(s: WebSocket) {
        if (s !== ws) return
        ws = null; stopTx(false)
        heard(null, null); mem.value = emptyList(); peer.value = null
        st.value = State.CONNECTING
        retry = scope.launch {
            delay(RETRY_MS)
            val fresh = resolveRelay?.invoke()
            synchronized(this@PttClient) {
                if (ws != null || chan.value == null) return@launch
                if (!fresh.isNullOrBlank()) url = fresh
                open()
            }
        }
    }

    private fun onText(m: JSONObject) {
        when (m.optString("t")) {
            "members" -> mem.value = m.getJSONArray("list").let { a ->
                List(a.length()) { a.getJSONObject(it).run { Member(getString("id"), getString("name")) } }
            }
            "speaker" -> heard(m.optString("name").ifEmpty { null }, m.optString("id").ifEmpty { null })
            "grant" -> granted()
            "deny" -> synchronized(this) { if (st.value == State.REQUESTING) st.value = State.DENIED }
            "call" -> {
                val with = m.getJSONArray("with").let { a -> List(a.length()) { a.getString(it) } }
                    .joinToString(", ").ifEmpty { null }
                // Entering or leaving a call ends a transmission; a member joining or leaving does not.
                if ((with == null) != (peer.value == null)) stopTx(true)
                peer.value = with
            }
        }
    }

    @Synchronized private fun granted() {
        if (st.value != State.REQUESTING) { ws?.send(msg("release")); return }
        st.value = State.TALKING
        val g = ++gen
        thread(name = "ptt-mic") { talk(g) }
    }

    /** Ends a transmission or a request, [release] telling the relay; a denial just clears. */
    @Synchronized private fun stopTx(release: Boolean) {
        val s = st.value
        if (s != State.TALKING && s != State.REQUESTING && s != State.DENIED) return
        st.value = State.READY
        if (release && s != State.DENIED) ws?.send(msg("release"))
    }

    /** Transmission [g]: reads 20 ms frames from the microphone and sends them while it is TALKING and not [locked]. */
    private fun talk(g: Int) {
        try {
            val rec = synchronized(this) {
                if (g != gen) return
                mic ?: AudioRecord(
                    MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(FRAME * 4, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                ).also { mic = it }
            }
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) rec.startRecording()
            val buf = ByteArray(FRAME)
            while (g == gen && st.value == State.TALKING && !locked.value) {
                if (rec.read(buf, 0, FRAME) < FRAME) continue
                val opus = encoder.encode(buf, FRAME)
                ws?.send((if (opus != null) byteArrayOf(OPUS) + opus else byteArrayOf(PCM) + buf).toByteString())
            }
        } catch (e: Exception) {
            Log.w(TAG, "microphone failed", e)
        }
        synchronized(this) {
            if (g != gen) return
            if (st.value == State.TALKING) stopTx(true)
            // captureMic keeps the microphone open for the next transmission.
            if (!captureMic) closeMic()
        }
    }

    private fun closeMic() {
        mic?.run { runCatching { stop() }; release() }
        mic = null
    }

    /** The relay names who talks now; this device's own transmissions are not heard, nor, by a
     *  monitor (whose id is "deviceId.host"), its device's. */
    private fun heard(who: String?, id: String?): Unit = synchronized(rx) {
        val w = who?.takeIf { id != deviceId && "$id.$tenant" != deviceId }
        val i = id?.takeIf { w != null }
        if (w == null) st.compareAndSet(State.DENIED, State.READY)
        if (w == spk.value && i == spkId.value) return
        if (taping) { RxTape.end(this); taping = false }
        spkId.value = i; spk.value = w
    }

    /** A received frame: decoded, kept on RxTape and played unless [muted]. */
    private fun onAudio(b: ByteArray): Unit = synchronized(rx) {
        val who = spk.value
        if (who == null || b.size < 2) return
        val opus = b[0] == OPUS
        val pcm = (if (opus) decoder.decode(b, 1, b.size - 1) else b.copyOfRange(1, b.size)) ?: return
        val rate = if (opus) decoder.outRate else RATE
        if (!taping) { RxTape.begin(who, rate, this); taping = true }
        RxTape.append(pcm, this)
        if (!muted.value) play(pcm, rate)
    }

    private fun play(pcm: ByteArray, rate: Int) {
        val t = track?.takeIf { it.sampleRate == rate } ?: run {
            track?.release()
            val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            @Suppress("DEPRECATION")
            AudioTrack(
                AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, rate / 5 * 2), AudioTrack.MODE_STREAM,
            ).also { it.play(); track = it }
        }
        t.write(pcm, 0, pcm.size)
    }

    private companion object {
        const val TAG = "KPTT"
        const val RATE = 16000
        /** 20 ms of 16 kHz mono PCM16. */
        const val FRAME = 640
        const val PCM: Byte = 0
        const val OPUS: Byte = 1
        const val RETRY_MS = 1000L
        /** The app's client, with pings that keep the relay socket alive. */
        val http: OkHttpClient = Api.http.newBuilder().pingInterval(20, TimeUnit.SECONDS).build()
    }
}
