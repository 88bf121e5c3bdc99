package il.lansafen.kesher

import android.media.AudioManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// SKELETON: to be written for real (issue "PttClient").
class PttClient(
    private val relayWs: String, private val tenant: String, private val name: String, private val deviceId: String,
    private val audioManager: AudioManager? = null, private val captureMic: Boolean, private val rxOnly: Boolean = false,
) {
    enum class State { IDLE, CONNECTING, READY, REQUESTING, TALKING, DENIED }
    /** One member of the joined channel. */
    data class Member(val id: String, val name: String)

    var resolveRelay: (() -> String?)? = null
    val locked = MutableStateFlow(false)
    val muted = MutableStateFlow(false)
    val state: StateFlow<State> = MutableStateFlow(State.IDLE)
    val speaker: StateFlow<String?> = MutableStateFlow(null)
    val speakerId: StateFlow<String?> = MutableStateFlow(null)
    val channel: StateFlow<String?> = MutableStateFlow(null)
    val channelHost: StateFlow<String?> = MutableStateFlow(null)
    val members: StateFlow<List<Member>> = MutableStateFlow(emptyList())
    val inCallWith: StateFlow<String?> = MutableStateFlow(null)

    fun connect(slug: String) {}
    fun connectIn(host: String, slug: String) {}
    fun disconnect() {}
    /** Asks for the floor; state turns TALKING or DENIED. */
    fun pttDown() {}
    /** Releases the floor. */
    fun pttUp() {}
    fun callPeer(peerId: String, name: String) {}
    fun callPeers(peers: List<Pair<String, String>>) {}
    /** Ends the private call. */
    fun endCall() {}
}
