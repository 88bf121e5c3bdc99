package il.lansafen.kesher

import il.lansafen.kesher.PttClient.State
import il.lansafen.kesher.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PttClientTest {
    private val servers = mutableListOf<StubServer>()
    private val clients = mutableListOf<PttClient>()
    /** The players that received audio. */
    private val players = Collections.synchronizedSet(HashSet<Any>())

    @Before fun setUp() {
        // A microphone that gives 20 ms of silence every 20 ms, as a real one would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> players += track }
    }

    @After fun tearDown() { clients.forEach { it.disconnect() }; servers.forEach { it.shutdown() } }

    private fun relay() = StubServer(File("stubs/server/data.json")).also { it.start(0); servers += it }.relayWs

    private fun client(url: String, id: String, rxOnly: Boolean = false, slug: String = "ch1") =
        PttClient(url, "t1", id.uppercase(), id, captureMic = false, rxOnly = rxOnly).also { clients += it; it.connect(slug) }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(20) }
    }

    private fun ready(vararg cs: PttClient, n: Int) = until("ready") { cs.all { it.state.value == State.READY && it.members.value.size == n } }

    @Test fun floorFramesMembersAndRefusals() {
        val url = relay()
        val a = client(url, "a"); val b = client(url, "b"); val r = client(url, "r", rxOnly = true)
        client(url, "x", slug = "ch2")
        // A's own monitor on this channel, as Net names it ("deviceId.host").
        val mon = PttClient(url, "t1", "A", "a.t1", captureMic = false, rxOnly = true).also { clients += it; it.connect("ch1") }
        ready(a, b, r, mon, n = 4)
        assertEquals(setOf("A", "B", "R"), b.members.value.map { it.name }.toSet())

        val t0 = System.currentTimeMillis()
        a.pttDown()
        until("A talks") { a.state.value == State.TALKING && b.speaker.value == "A" }
        assertEquals("a", b.speakerId.value)
        assertNull(a.speaker.value)
        b.pttDown()
        until("B denied") { b.state.value == State.DENIED }
        until("frames played") { players.isNotEmpty() }
        assertNull(mon.speaker.value)   // its own device's voice is not heard back

        a.pttUp()
        until("floor free") { b.speaker.value == null && b.state.value == State.READY && a.state.value == State.READY }
        assertTrue(RxTape.last()!!.let { it.first == "A" && it.second >= t0 })

        // Locked while talking: the transmission stops and the floor is freed.
        b.pttDown()
        until("B talks") { b.state.value == State.TALKING && a.speaker.value == "B" }
        b.locked.value = true
        until("B stopped") { b.state.value == State.READY && a.speaker.value == null }
        b.pttDown(); r.pttDown()
        Thread.sleep(300)
        assertEquals(State.READY, b.state.value)
        assertEquals(State.READY, r.state.value)
        assertNull(a.speaker.value)
    }

    @Test fun privateCallReachesOnlyItsPeer() {
        val url = relay()
        val a = client(url, "a"); val b = client(url, "b"); val c = client(url, "c")
        ready(a, b, c, n = 3)
        a.callPeer("b", "B")
        until("in call") { a.inCallWith.value == "B" && b.inCallWith.value == "A" }
        assertNull(c.inCallWith.value)

        a.pttDown()
        until("B hears A") { a.state.value == State.TALKING && b.speaker.value == "A" && players.isNotEmpty() }
        Thread.sleep(300)
        assertNull(c.speaker.value)
        assertEquals(1, players.size)
        // The room's floor stays free for C, whom the call does not hear.
        c.pttDown()
        until("C talks") { c.state.value == State.TALKING }
        Thread.sleep(300)
        assertEquals("A", b.speaker.value)
        assertEquals(1, players.size)
        c.pttUp(); a.pttUp()

        b.endCall()
        until("call over") { a.inCallWith.value == null && b.inCallWith.value == null }
    }

    @Test fun groupCallKeepsTheFloorWhenAMemberLeaves() {
        val url = relay()
        val a = client(url, "a"); val b = client(url, "b"); val c = client(url, "c")
        ready(a, b, c, n = 3)
        a.callPeers(listOf("b" to "B", "c" to "C"))
        until("in call") { a.inCallWith.value == "B, C" }
        a.pttDown()
        until("B hears A") { a.state.value == State.TALKING && b.speaker.value == "A" }
        c.disconnect()
        until("C gone") { a.inCallWith.value == "B" }
        Thread.sleep(300)
        assertEquals(State.TALKING, a.state.value)
        assertEquals("A", b.speaker.value)
    }

    @Test fun reconnectsToTheSameChannel() {
        val url = relay()
        val a = client(url, "a", slug = "ch9"); val b = client(url, "b", slug = "ch9")
        ready(a, b, n = 2)
        val second = relay()
        a.resolveRelay = { second }; b.resolveRelay = { second }
        servers[0].shutdown()
        until("dropped") { a.state.value == State.CONNECTING }
        ready(a, b, n = 2)
        assertEquals("ch9", a.channel.value)
        a.disconnect()
        until("A left") { b.members.value.map { it.id } == listOf("b") }
        Thread.sleep(1500)
        assertEquals(State.IDLE, a.state.value)
    }
}
