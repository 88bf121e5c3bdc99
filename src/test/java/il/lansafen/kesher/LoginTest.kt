/*
 * Login tests against a StubServer built from stubs/server/data.json, using the first responder
 * listed there. Each test instance starts its own server while it is constructed and points
 * Api.BASE at it, so the activities built later talk to it. Because the login works off the UI
 * thread, until polls and pumps the main looper in turns. Activities built through start are
 * recorded so that @After can tear down any the test left alive.
 */
package il.lansafen.kesher

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import il.lansafen.kesher.stub.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data = File("stubs/server/data.json")
    /**
     * Started during construction, so Api.BASE is already set before any activity or login in the
     * test runs.
     */
    private val server = StubServer(data).also { it.start(0); Api.BASE = it.base }
    /** A responder of the stand-in's data: org, user, password. */
    private val who = JSONObject(data.readText()).getJSONArray("responders").getJSONObject(0)
        .let { listOf(it.getString("org"), it.getString("user"), it.getString("password")) }

    private val made = ArrayList<ActivityController<MainActivity>>()

    /**
     * Skips controllers a test already destroyed so that none is torn down twice; the server is
     * always shut down.
     */
    @After fun stop() { made.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }; server.shutdown() }

    /** Runs the main looper while the login's thread works, until [done]. */
    private fun until(done: () -> Boolean) {
        // At most 200 rounds of 25 ms (about 5 s) of real time, pumping the main looper after each
        // sleep, before failing.
        repeat(200) { if (done()) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        fail("timed out")
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { made += it }

    @Test fun bootStartsAppOnlyWithFlag() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // With bootAutostart off, a boot broadcast must start no activity; turned on, it must
        // start MainActivity.
        Creds(app).bootAutostart = false
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)
        Creds(app).bootAutostart = true
        BootReceiver().onReceive(app, boot)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun formOpensWhenUnassignedAndStoresOnlyARightLogin() {
        val (org, user, pass) = who
        val a = start().get()
        // No creds are stored, so the activity shows the login form; the message view is a child
        // of that form.
        until { a.vLoginMsg?.isShown == true }
        val form = a.vLoginMsg!!.parent as ViewGroup
        val views = (0 until form.childCount).map(form::getChildAt)
        // The fields are told apart by their order among the EditTexts (org, user, password), and
        // the first Button is the submit.
        val (fOrg, fUser, fPass) = views.filterIsInstance<EditText>()
        val go = views.filterIsInstance<Button>().first()
        val working = L.t(R.string.login_working)

        go.performClick()
        // Checked without waiting: empty fields are refused right away on the UI thread.
        assertEquals(L.t(R.string.login_missing), a.vLoginMsg!!.text.toString())

        // A wrong password: wait until the message leaves the working text, then it must be a
        // non-blank error, not login_ok, with nothing stored.
        fOrg.setText(org); fUser.setText(user); fPass.setText(pass + "x"); go.performClick()
        until { a.vLoginMsg!!.text.toString() != working }
        shadowOf(Looper.getMainLooper()).idle()
        val msg = a.vLoginMsg!!.text.toString()
        assertTrue(msg.isNotBlank()); assertNotEquals(a.getString(R.string.login_ok), msg)
        assertFalse(Creds(app).has)

        // The right password stores all three values exactly as typed.
        fPass.setText(pass); go.performClick()
        until { Creds(app).has }
        assertEquals(a.getString(R.string.login_ok), a.vLoginMsg!!.text.toString())
        Creds(app).run { assertEquals(listOf(org, user, pass), listOf(this.org, username, password)) }
        until { a.net.config != null }   // assigned: the device now gets its tenant's config
    }

    @Test fun loginEndingAfterTheScreenIsGoneLeavesItsNetStopped() {
        val (org, user, pass) = who
        val c = start()
        val a = c.get()
        // The activity is fully destroyed before the login starts, so the login ends on a screen
        // that is gone.
        c.pause().stop().destroy()
        // Clears earlier service starts, so only a start caused by this login would show up.
        shadowOf(app).clearStartedServices()
        ResponderLogin(org, a.net.deviceId, user, pass, a).execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)   // no RadioService, no location updates again
    }

    @Test fun storedCredsLogInAtStartUntilLogout() {
        val (org, user, pass) = who
        Creds(app).save(user, pass, org)
        // With biometric on, a start must not log in by itself.
        Creds(app).biometric = true
        val locked = start()
        assertNull(locked.get().vLoginMsg)   // no login yet: BiometricPrompt first
        locked.destroy()

        Creds(app).biometric = false
        val c = start()
        val a = c.get()
        until { a.net.config != null }
        // An automatic login shows login_ok, but the form stays hidden.
        assertEquals(a.getString(R.string.login_ok), a.vLoginMsg!!.text.toString())
        assertFalse(a.vLoginMsg!!.isShown)

        // Logout clears creds, so a fresh activity does not log in and shows no message.
        assertTrue(shadowOf(a).clickMenuItem(R.string.auth_logout_title))
        assertFalse(Creds(app).has)
        c.destroy()
        assertNull(start().get().vLoginMsg)
    }
}
