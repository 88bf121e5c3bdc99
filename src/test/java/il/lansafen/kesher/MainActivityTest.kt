/*
 * End-to-end UI tests that drive MainActivity against a StubServer built from
 * stubs/server/data.json. One test can play several devices, each a separate activity built after
 * ANDROID_ID is changed, so their clients reach each other through the stub. A shadowed microphone
 * paces audio capture in real time, and until polls real time while stepping the main looper so
 * background work and UI posts both advance. Every activity goes into made, and @After tears all
 * of them down, then shuts down the server.
 */
package il.lansafen.kesher

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import il.lansafen.kesher.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(File("stubs/server/data.json"))
    private val made = ArrayList<ActivityController<MainActivity>>()

    @Before fun setUp() {
        // Api.BASE must point at this server before any activity is built.
        server.start(); Api.BASE = server.base
        // A microphone that gives 20 ms of silence every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps 20 ms and reports the full n bytes read without writing to the buffer, so
            // each read takes as long as real audio would.
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
    }

    @After fun tearDown() { made.forEach { it.pause().stop().destroy() }; server.shutdown() }

    private fun until(what: String, ok: () -> Boolean) {
        // At most 10 s of real time; each round sleeps 20 ms and advances the main looper by 20
        // ms, and a timeout names what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The app on a device with ANDROID_ID [id]; logged in as [user] of org north when given. */
    private fun device(id: String, user: String? = null): MainActivity {
        // The ID is set before the activity is built; the activity reads it once through
        // net.deviceId on the next lines.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().also { made += it }.get()
        a.net.deviceId   // read now, before the next device changes ANDROID_ID
        if (user != null) {
            // Logs in to org north with the password the stub's data gives each user (the name
            // plus "1"), then waits for the Operations channel.
            ResponderLogin("north", id, user, user + "1", a).execute()
            until("$id joins") { text(a, R.id.tvChannel).startsWith("Operations") }
        }
        return a
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    /** Taps the picker row whose text is [t]. */
    private fun row(a: MainActivity, t: String) {
        // Each picker row is a LinearLayout; the first row with a TextView child whose text equals
        // t exactly is tapped, and first throws if none matches.
        val rows = a.findViewById<LinearLayout>(R.id.pickRows)!!
        (0 until rows.childCount).map { rows.getChildAt(it) as LinearLayout }
            .first { r -> (0 until r.childCount).any { (r.getChildAt(it) as? TextView)?.text == t } }.performClick()
    }

    private fun touch(v: View, action: Int) =
        SystemClock.uptimeMillis().let { v.dispatchTouchEvent(MotionEvent.obtain(it, it, action, 1f, 1f, 0)) }

    private fun key(a: MainActivity, action: Int, code: Int) = a.dispatchKeyEvent(KeyEvent(action, code))

    @Test fun unassignedThenJoinsAndRendersInChosenLanguage() {
        val a = device("dev-new")
        // An unassigned device shows its own ID in the status line and no talk link.
        until("unassigned shown") { text(a, R.id.tvNet) == "Device not assigned  dev-new" }
        assertEquals("No link", text(a, R.id.tvPttHint))
        // Clears RxTape's private kept field by reflection, so a tape left by an earlier test
        // cannot answer the replay button.
        RxTape::class.java.getDeclaredField("kept").apply { isAccessible = true }.set(RxTape, null)
        a.findViewById<View>(R.id.btnLast)!!.performClick()
        assertEquals("No transmission to replay", ShadowToast.getTextOfLatestToast())

        ResponderLogin("north", "dev-new", "yossi", "yossi1", a).execute()
        until("joined") { text(a, R.id.tvChannel).startsWith("Operations\n1 in channel: yossi") }
        assertEquals("North Unit · yossi", text(a, R.id.tvOrg))
        assertEquals("Connected · 1 on channel", text(a, R.id.tvNet))
        assertEquals("Hold to talk", text(a, R.id.tvPttHint))

        // Opens the language picker through the options menu; picking Hebrew must re-render the
        // talk hint and close the picker.
        val m = RoboMenu(a).also { a.onCreateOptionsMenu(it) }
        a.onOptionsItemSelected(m.findItem(R.string.lang_title))
        row(a, "עברית")
        assertEquals("לחץ והחזק כדי לדבר", text(a, R.id.tvPttHint))
        assertEquals(View.GONE, a.findViewById<View>(R.id.pickView)!!.visibility)
    }

    @Test fun pttStripAndHardwareKeyTalkTheOtherHearsAndIsRefused() {
        val a = device("dev-a", "yossi")
        val b = device("dev-b", "dana")
        // Waits until a's channel shows both members before a starts talking.
        until("members") { text(a, R.id.tvChannel).let { it.contains("2 in channel") && it.contains("dana") } }

        touch(a.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_DOWN)
        until("a talks") { a.tx && text(a, R.id.tvPttHint) == "Talking… release to end" }
        until("b hears") { text(b, R.id.tvSpkName) == "yossi" && text(b, R.id.tvSpkTag) == "Receiving" }
        // b's receive timer has counted two seconds of a's talk.
        until("b's timer runs") { text(b, R.id.tvSpkTime) == "0:02" }
        // Key code 266 acts as a talk key: while a talks, b is refused with Channel busy, and
        // later the same key makes b talk.
        key(b, KeyEvent.ACTION_DOWN, 266)
        until("b refused") { text(b, R.id.tvPttHint) == "Channel busy" }
        key(b, KeyEvent.ACTION_UP, 266)
        touch(a.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_UP)
        // Ending the talk clears a's tx, b's receiving speaker and b's timer.
        until("a ends") { !a.tx && b.rxFrom == null && text(b, R.id.tvSpkTime) == "" }

        // Replay on b plays what it last heard, yossi's talk, and the button changes to Stop
        // replay.
        b.findViewById<View>(R.id.btnLast)!!.performClick()
        assertEquals("yossi", RxTape.nowPlaying())
        assertEquals("Stop replay", text(b, R.id.btnLast))
        b.stopReplay()

        key(b, KeyEvent.ACTION_DOWN, 266)
        until("b talks by key") { b.tx && a.rxFrom == "dana" }
        key(b, KeyEvent.ACTION_UP, 266)
        until("b ends") { !b.tx }

        // In a private call, Net drops its client (a login, a new base): the call bar goes with it.
        a.net.ptt!!.callPeer("dev-b", "dana")
        until("in call") { text(a, R.id.tvCallName) == "dana" && a.findViewById<View>(R.id.callBar)!!.isShown }
        // Stopping a's Net, as its login or a new base does, must close the call bar.
        a.net.stop()
        until("call bar closed") { a.findViewById<View>(R.id.callBar)!!.visibility == View.GONE }
    }

    @Test fun channelPickerKeysScanAndMonitorCard() {
        val a = device("dev-c", "yossi")
        // Tapping the channel name opens the channel picker; picking a row switches channels and
        // closes the picker.
        a.findViewById<View>(R.id.tvChannel)!!.performClick()
        assertEquals("Choose a channel", text(a, R.id.pickTitle))
        row(a, "Patrol")
        until("patrol") { a.net.ptt?.channel?.value == "patrol" && text(a, R.id.tvChannel).startsWith("Patrol") }
        assertEquals(View.GONE, a.findViewById<View>(R.id.pickView)!!.visibility)
        // Key code 271 steps down to ops, and the CHANNELUP.down broadcast steps back up to
        // patrol.
        key(a, KeyEvent.ACTION_DOWN, 271)
        until("down to ops") { a.net.ptt?.channel?.value == "ops" }
        a.sendBroadcast(Intent("android.intent.action.CHANNELUP.down"))
        until("up to patrol") { a.net.ptt?.channel?.value == "patrol" }

        a.findViewById<View>(R.id.btnScan)!!.performClick()
        until("siblings") { text(a, R.id.pickTitle) == "Scan channels" }
        // Tapping a scan row checks its box; Apply scan then stores the choice, written as
        // host|channel.
        row(a, "Valley Ops · Valley Council")
        assertTrue(((a.findViewById<LinearLayout>(R.id.pickRows)!!.getChildAt(0) as LinearLayout).getChildAt(0) as CheckBox).isChecked)
        row(a, "Apply scan")
        assertEquals(listOf("valley|ops"), a.net.monitoredKeys)
        assertEquals(setOf("valley|ops"), a.net.savedMonitorKeys())
        assertEquals("Listening: Valley Council", text(a, R.id.scanSub))
        assertEquals("Scanning", text(a, R.id.btnScan))

        val b = device("dev-d", "dana")
        b.net.selectChannel("ops", "valley")
        // Waits until b is on the valley host and READY before it talks, so the card on a comes
        // from that channel.
        until("b on valley") { b.net.ptt?.channelHost?.value == "valley" && b.net.ptt?.state?.value == PttClient.State.READY }
        touch(b.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_DOWN)
        until("monitor card") { a.findViewById<View>(R.id.monPop)!!.visibility == View.VISIBLE }
        assertEquals("dana", text(a, R.id.monPopWho))
        assertEquals("Valley Council · Valley Ops", text(a, R.id.monPopChan))
        touch(b.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_UP)
        until("card hidden") { a.findViewById<View>(R.id.monPop)!!.visibility == View.GONE }
        // The emergency channel is not in a's scan list, yet b's talk there still shows on a's
        // card, with tag Emergency net.
        b.net.selectChannel("emergency")
        until("b on emergency") { b.net.ptt?.channel?.value == "emergency" }
        touch(b.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_DOWN)
        until("emergency card") { text(a, R.id.monPopTag) == "Emergency net" && text(a, R.id.monPopWho) == "dana" }
        touch(b.findViewById(R.id.pttStrip)!!, MotionEvent.ACTION_UP)

        // Destroys a (the first controller in made); the same device, started again without a
        // login, must restore its saved scan list.
        made.removeAt(0).pause().stop().destroy()
        val again = device("dev-c")
        until("scan restored") { again.net.monitoredKeys == listOf("valley|ops") }
    }
}
