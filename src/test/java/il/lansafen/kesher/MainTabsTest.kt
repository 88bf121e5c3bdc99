/*
 * Tests of MainActivity's tabs: the contacts picker with private and group calls, the call bar
 * timer, SOS, moving forces and sending event calls. Each test builds one activity on device
 * "tabs-1". The first test points Api.BASE at a loopback port where nothing listens, so every
 * request fails; the second logs in against a StubServer first. Pickers are read through their
 * rows, and toastOf waits for the toast that the background work posts.
 */
package il.lansafen.kesher

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import il.lansafen.kesher.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * Stays null in the test that runs without a server, so down uses safe calls on it.
     */
    private var server: StubServer? = null
    private var made: ActivityController<MainActivity>? = null
    private lateinit var a: MainActivity

    @After fun down() { made?.pause()?.stop()?.destroy(); server?.shutdown() }

    /** The app on a device with ANDROID_ID "tabs-1". */
    private fun start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "tabs-1")
        made = Robolectric.buildActivity(MainActivity::class.java).setup()
        a = made!!.get()
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!
    /**
     * Rows of the shared picker list, in display order.
     */
    private fun rows(): List<ViewGroup> = v<LinearLayout>(R.id.pickRows).let { r -> (0 until r.childCount).map { r.getChildAt(it) as ViewGroup } }
    /**
     * A row's label is its last TextView that is not a CheckBox; CheckBox is itself a TextView, so
     * it must be excluded.
     */
    private fun text(r: ViewGroup) = (0 until r.childCount).map(r::getChildAt).last { it is TextView && it !is CheckBox }.let { (it as TextView).text.toString() }
    private fun texts() = rows().map(::text)
    private fun row(t: String) = rows().first { text(it) == t }
    /**
     * org fills two fields of the entry, and peer defaults to the name.
     */
    private fun entry(name: String, online: Boolean, org: String? = null, peer: String = name) =
        Api.RosterEntry(name, online, org, org, "", peer)

    /** Runs [act], then waits for the toast that the work off the UI thread posts. */
    private fun toastOf(act: () -> Unit): String? {
        // Reset first, so a toast from an earlier step is never taken as this one's.
        ShadowToast.reset()
        act()
        // Up to 200 rounds of 50 ms (about 10 s); null if no toast appears.
        repeat(200) { idle(); ShadowToast.getTextOfLatestToast()?.let { return it }; Thread.sleep(50) }
        return null
    }

    @Test fun contactsCallPickerAndSosWithoutServer() {
        // Loopback port 1, where no stub runs, so the SOS at the end fails.
        Api.BASE = "http://127.0.0.1:1/api"; Api.baseResolved = true
        start()
        val pick = v<View>(R.id.pickView)
        val off = " · " + L.t(R.string.pick_offline)
        a.net.contacts = listOf(entry("zed", false), entry("bob", true, "North"), entry("amy", true))
        v<View>(R.id.btnContacts).performClick()
        // Contacts start with the calls header, then online entries sorted by name (an org shown
        // after it), then offline ones with the offline suffix.
        assertEquals(listOf(L.t(R.string.pick_calls), "amy", "bob · North", "zed$off"), texts())
        row("zed$off").performClick()                 // offline: nothing, the picker stays
        assertEquals(View.VISIBLE, pick.visibility)
        row("amy").performClick()                     // a private call (no client yet), the picker closes
        assertEquals(View.GONE, pick.visibility)

        // A long click on Contacts opens the roster, which has no header row.
        a.net.roster = listOf(entry("cat", false), entry("bob", true), entry("amy", true))
        v<View>(R.id.btnContacts).performLongClick()
        assertEquals(listOf("amy", "bob", "cat$off"), texts())
        row("amy").performLongClick()                 // starts a selection
        row("bob").performClick()                     // while selecting, a tap selects
        assertEquals(setOf("amy", "bob"), a.pickSel)
        (row("bob").getChildAt(0) as CheckBox).performClick()
        row("cat$off").performClick()                 // offline taps are ignored
        assertEquals(setOf("amy"), a.pickSel)
        // The header now offers a group call for the one selected member; tapping it clears the
        // selection and closes the picker.
        assertEquals(L.t(R.string.pick_group_call, 1), texts()[0])
        row(texts()[0]).performClick()
        assertTrue(a.pickSel.isEmpty())
        assertEquals(View.GONE, pick.visibility)

        a.dmWith = "amy"; a.startCallTimer(); a.render()  // as PttInCallCollector does
        // 2.5 s of main looper time makes the call timer read 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(View.VISIBLE, v<View>(R.id.callBar).visibility)
        assertEquals(listOf("amy", "0:02"), listOf(R.id.tvCallName, R.id.tvCallState).map { v<TextView>(it).text.toString() })
        a.dmWith = null; a.stopCallTimer(); a.render()
        assertEquals(View.GONE, v<View>(R.id.callBar).visibility)

        v<View>(R.id.tabSos).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.sosView).visibility)
        // The SOS request to the unreachable base ends in the sos_failed toast.
        assertEquals(L.t(R.string.sos_failed), toastOf { v<View>(R.id.sosBig).performClick() })
    }

    @Test fun forcesMoveCallAndSosAgainstStandIn() {
        val s = StubServer(File("stubs/server/data.json")).also { server = it; it.start() }
        Api.BASE = s.base; Api.baseResolved = true
        // null means the login succeeded, so the device is assigned before the activity starts and
        // loads its config.
        assertNull(Api.responderLogin("north", "yossi", "yossi1", "tabs-1"))
        start()
        // Waits up to about 10 s for the config.
        repeat(200) { if (a.net.config == null) { idle(); Thread.sleep(50) } }
        assertNotNull(a.net.config)
        a.net.roster = listOf(entry("dana", true, "North", "peer-1"))
        a.render()
        v<View>(R.id.tabForces).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.forcesPane).visibility)
        // Tapping the first force opens a picker of targets for the move.
        v<LinearLayout>(R.id.forcesBox).getChildAt(0).performClick()
        a.peerBusy = true
        // While peerBusy is set, a tap is refused and the picker stays open.
        row("Patrol").performClick()                  // a send is pending: this one is refused
        assertEquals(View.VISIBLE, v<View>(R.id.pickView).visibility)
        a.peerBusy = false
        // A plain device holds no token: the stand-in refuses the move.
        assertEquals(a.getString(R.string.peer_denied), toastOf { row("Patrol").performClick(); assertTrue(a.peerBusy) })
        // The refusal clears peerBusy again.
        assertFalse(a.peerBusy)

        v<View>(R.id.tabEvents).performClick()
        // The first event opens the kinds picker; choosing medical sends a call and shows
        // call_sent.
        v<LinearLayout>(R.id.eventsBox).getChildAt(0).performClick()
        assertEquals(a.getString(R.string.call_sent), toastOf { row(L.t(R.string.kind_medical)).performClick() })
        assertEquals(L.t(R.string.sos_sent), toastOf { a.tabs.sos() })
    }
}
