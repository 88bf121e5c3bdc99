/*
 * Runs Api against a StubServer started from stubs/server/data.json, with Api.BASE pointed at it
 * before each test. Each test logs devices in through responderLogin, sends heartbeats, and then
 * checks what config, peer moves, roster and contacts, events, updates, relay memory and an
 * unreachable server give back. Api.rotor is reset both before and after every test, so failures
 * counted in one test do not carry into the next. Robolectric supplies the application that Net
 * needs.
 */
package il.lansafen.kesher

import il.lansafen.kesher.stub.StubServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val data = File("stubs/server/data.json")
    private lateinit var srv: StubServer

    /**
     * Replaces both srv and Api.BASE. Before calling it a second time, a test must shut down the
     * server it already started.
     */
    private fun serve(apk: File? = null) { srv = StubServer(data, apk).apply { start() }; Api.BASE = srv.base }
    @Before fun up() { Api.rotor.reset(); serve() }
    @After fun down() { srv.shutdown(); Api.rotor.reset() }

    /**
     * Each pair is a user and a device id, and each user's password is the name plus "1". For
     * example, "dana" to "c" logs dana in with "dana1" on device c. A null result means the login
     * was accepted.
     */
    private fun login(vararg users: Pair<String, String>) =
        users.forEach { (u, id) -> assertNull(Api.responderLogin("north", u, u + "1", id)) }
    /**
     * Uses fixed coordinates and readings, and returns the heartbeat's directive, or null when no
     * answer comes.
     */
    private fun beat(id: String, name: String, ch: String? = null) = Api.heartbeat(Api.DEVICE_TOKEN, id, name, 32.0, 35.0, 80, 5f, channel = ch)

    @Test fun loginAssignsAndConfigServesTheTenant() {
        val net = Net(RuntimeEnvironment.getApplication(), CoroutineScope(Job()))
        val id = net.deviceId
        // A device stays unassigned until a login succeeds, so a wrong password leaves it
        // unassigned too.
        assertTrue(Api.deviceConfig(id).optBoolean("unassigned"))
        assertEquals("Wrong password", Api.responderLogin("north", "dana", "nope", id))
        assertTrue(Api.deviceConfig(id).optBoolean("unassigned"))
        assertTrue(Api.deviceConfig("refused-device").optBoolean("denied"))
        Api.resolveBase("north", id)          // the stand-in's http base is not an accepted one
        // resolveBase keeps Api.BASE on the server's own base.
        assertEquals(srv.base, Api.BASE)
        login("dana" to id)
        val cfg = net.fetchConfig()!!
        assertEquals(srv.relayWs, cfg.relayWs)
        assertEquals("dana", cfg.name)
        assertEquals("commander", cfg.rank)
        assertTrue(cfg.channels.any { it.slug.contains("emergency") && it.host == null })
        assertTrue(cfg.channels.any { it.host == "valley" && it.id == 101 })
        assertEquals("valley", Api.siblingChannels(id).getJSONObject(0).getString("host"))
    }

    @Test fun commanderMovesPeerOnItsNextHeartbeatExemptAndPlainRefused() {
        login("dana" to "c", "yossi" to "p", "avi" to "x")
        // Only the commander's device c is issued a token. Device p gets null.
        assertNull(Api.issueToken("p"))
        val tok = Api.issueToken("c")!!
        assertEquals("denied", Api.setPeerChannel("", "p", "c", "patrol", null))
        assertEquals("denied", Api.setPeerChannel(tok, "p", "c", "patrol", null))
        // setPeerChannel returns null when the move is accepted, and otherwise a reason: "denied"
        // for an empty or misused token, "exempt" for avi's device x.
        assertEquals("exempt", Api.setPeerChannel(tok, "c", "x", "patrol", null))
        assertNull(Api.setPeerChannel(tok, "c", "p", null, 102))
        // The move to channel id 102 arrives on p's next heartbeat as slug "security" on host
        // "valley". This happens even though p reports "ops".
        val d = beat("p", "yossi", "ops")!!
        assertEquals("security", d.slug)
        assertEquals("valley", d.host)
        assertEquals(false, d.silent)
        // The directive is given once, so the next heartbeat has no slug.
        assertNull(beat("p", "yossi", "ops")!!.slug)
        assertNull(beat("x", "avi")!!.slug)
    }

    @Test fun rosterShowsPresenceAndContactsTheOthers() {
        login("dana" to "c", "yossi" to "p")
        beat("c", "dana", "ops")
        // The keys are peer ids. A tenant with nobody logged in gives an empty list.
        val r = Api.orgRoster("north").associateBy { it.peerId }
        assertEquals(setOf("c", "p"), r.keys)
        assertEquals(Api.RosterEntry("dana", true, "north", "North Unit", "ops", "c"), r["c"])
        assertFalse(r["p"]!!.online)
        // The contacts of c hold the other member only, not c itself.
        assertEquals(listOf("p"), Api.deviceContacts("c").map { it.peerId })
        assertTrue(Api.orgRoster("south").isEmpty())
    }

    @Test fun callsAndSosReachTheTenantsEvents() {
        login("dana" to "c", "yossi" to "p")
        assertTrue(Api.createCall("c", "fire", 32.1, 35.2, 2))
        Api.deviceSos("p", "yossi", null, null)
        val ev = Api.deviceEvents("c")
        assertEquals(2, ev.length())
        // The call is the second of the two events.
        val call = ev.getJSONObject(1)
        assertEquals("fire", call.getString("kind"))
        assertEquals("patrol", call.getString("event_channel"))
        // created_at is in seconds, and must lie within 30 of the current time.
        assertEquals(System.currentTimeMillis() / 1000.0, call.getDouble("created_at"), 30.0)
        assertEquals("sos", Api.deviceEvents("p").getJSONObject(0).getString("kind"))
        // An unknown device is refused. createCall returns false, while deviceSos throws.
        assertFalse(Api.createCall("stranger", "fire", null, null, null))
        assertThrows(IOException::class.java) { Api.deviceSos("stranger", "", null, null) }
    }

    @Test fun updateOfferedOnlyWithAnApk() {
        // With no APK served, no update is offered.
        assertNull(Updater.check(BuildConfig.VERSION_CODE, "north", "c"))
        srv.shutdown()
        val apk = File.createTempFile("upd", ".apk").apply { writeBytes(ByteArray(3000) { it.toByte() }); deleteOnExit() }
        serve(apk)
        val man = Updater.check(BuildConfig.VERSION_CODE, "north", "c")!!
        assertTrue(man.getInt("version_code") > BuildConfig.VERSION_CODE)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, man.getString("sha256"))
        // apk_url is relative to the base with its "/api" suffix removed.
        val url = Api.BASE.removeSuffix("/api") + man.getString("apk_url")
        Api.http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(3000, it.body!!.bytes().size) }
        // checkUpdate is true on the first heartbeat after the offer, and false on the next one.
        assertTrue(beat("c", "dana")!!.checkUpdate)
        assertFalse(beat("c", "dana")!!.checkUpdate)
    }

    @Test fun relayFallsBackToTheLastOneForTheBase() {
        Api.BASE = "http://127.0.0.1:9/r1"
        assertEquals("", Api.relayFromConfig(""))
        assertNull(Api.relayFresh(" "))
        // A relay taken from config is trimmed and remembered for this base. A blank config then
        // falls back to it.
        assertEquals("ws://127.0.0.1:9/relay", Api.relayFromConfig(" ws://127.0.0.1:9/relay "))
        assertEquals("ws://127.0.0.1:9/relay", Api.relayFromConfig(""))
        assertEquals("ws://127.0.0.1:9/relay", Api.relayFresh(""))
        // Under another base nothing is remembered, so a blank config gives "".
        Api.BASE = "http://127.0.0.1:9/r2"
        assertEquals("", Api.relayFromConfig(""))
    }

    @Test fun deadServerGivesEmptyValuesAndRotates() {
        // The socket is closed at once, so nothing listens on that port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        Api.BASE = "http://127.0.0.1:$port/api"
        repeat(DirRules.FAIL_THRESHOLD) { assertFalse(Api.deviceConfig("c").optBoolean("ok")) }
        // After DirRules.FAIL_THRESHOLD failed calls, the rotor has moved on to index 1.
        assertEquals(1, Api.rotor.current())
        assertNull(beat("c", "dana"))
        assertNull(Api.issueToken("c"))
        // No answer is no list: the polls keep what they had.
        listOf({ Api.orgRoster("north") }, { Api.deviceContacts("c") }, { Api.deviceEvents("c") }, { Api.siblingChannels("c") })
            .forEach { assertThrows(IOException::class.java) { it() } }
        assertFalse(Api.createCall("c", "fire", null, null, null))
        // When no server answers, these calls return error text instead of null.
        assertNotNull(Api.setPeerChannel("t", "c", "p", "ops", null))
        assertNotNull(Api.responderLogin("north", "dana", "dana1", "c"))
        assertThrows(IOException::class.java) { Api.deviceSos("c", "dana", null, null) }
    }
}
