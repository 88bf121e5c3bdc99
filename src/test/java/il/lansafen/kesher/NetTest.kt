package il.lansafen.kesher

import android.os.Looper
import android.provider.Settings
import il.lansafen.kesher.stub.StubServer
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Net's helper classes against the stand-in: contacts poll, emergency and monitor speakers, heartbeat moves. */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(File("stubs/server/data.json")).also { it.start(0); Api.BASE = it.base }
    private val scope = MainScope()
    private val others = ArrayList<PttClient>()

    @After fun stop() { others.forEach(PttClient::disconnect); scope.cancel(); server.shutdown() }

    private fun until(what: String, done: () -> Boolean) {
        repeat(400) { if (done()) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        fail("timed out: $what")
    }

    /** Another device, logged in as [user] of org north, talking on [room]/[slug]. */
    private fun talker(id: String, user: String, room: String, slug: String) =
        PttClient(server.relayWs, room, user, id, captureMic = false).also {
            others += it; it.connect(slug)
            until("$id ready") { it.state.value == PttClient.State.READY }
            it.pttDown()
        }

    @Test fun helpersReportSpeakersFillContactsAndFollowMoves() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-a")
        assertNull(Api.responderLogin("north", "dana", "dana1", "dev-a"))
        assertNull(Api.responderLogin("north", "yossi", "yossi1", "dev-b"))
        assertNull(Api.responderLogin("north", "dana", "dana1", "dev-c"))
        Api.heartbeat(Api.DEVICE_TOKEN, "dev-b", "yossi", null, null, null, null)
        var emergency: Pair<String?, String?>? = null
        var monitor: Triple<String?, String?, String?>? = null
        var changes = 0
        val net = Net(app, scope)
        net.onEmergencySpeaker = { who, id -> emergency = who to id }
        net.onMonitorSpeaker = { who, id, line -> monitor = Triple(who, id, line) }
        net.onChanged = { changes++ }
        net.start()
        until("joined") { net.ptt?.channel?.value == "ops" }
        until("contacts") { net.contacts.any { it.peerId == "dev-b" } }

        // The emergency listener names who speaks there, with the id.
        talker("dev-b", "yossi", "north", "emergency")
        until("emergency speaker") { emergency == ("yossi" to "dev-b") }

        // A monitored sibling channel names its speaker, the id and the channel's address line.
        net.setMonitors(listOf(Net.MonChan("ops", "Valley Ops", "valley", "Valley Council")))
        talker("dev-d", "avi", "valley", "ops")
        until("monitor speaker") { monitor == Triple("avi", "dev-d", "Valley Council · Valley Ops") }

        // A commander's move reaches this device on its next heartbeat, and the screen is told.
        val token = Api.issueToken("dev-c")!!
        assertNull(Api.setPeerChannel(token, "dev-c", "dev-a", "patrol", null))
        val before = changes
        until("moved") { net.ptt?.channel?.value == "patrol" && changes > before }
        net.stop()
    }
}
