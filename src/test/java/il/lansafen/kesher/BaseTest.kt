/*
 * Robolectric tests that each check one piece of the app on its own: credentials storage, the
 * update download handed to the installer, the radio foreground service with its network callback,
 * the location restart and the record-and-replay tape. Every test works on the Robolectric
 * application context, and some reach shared singletons directly (Api.rotor, RxTape), so state
 * left in them carries over between tests in this class.
 */
package il.lansafen.kesher

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class BaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun credsTakeThePlainFallbackAndClearKeepsFlags() {
        // The saved name is then read back from the plain-fallback preferences under key "u", so
        // under Robolectric a save lands in that store.
        val c = Creds(app)
        c.save("dan", "pw", "org1")
        c.biometric = true; c.autoLogin = false
        assertEquals("dan", app.getSharedPreferences("field_creds_plainfallback", Context.MODE_PRIVATE).getString("u", null))
        // A second, fresh Creds must see the login, so the values come from storage and not from
        // the first instance's memory.
        val again = Creds(app)
        assertTrue(again.has); assertEquals("org1", again.org)
        // clear drops the login (has false, org back to ""), but the biometric, autoLogin and
        // bootAutostart flags keep their values; bootAutostart was never set here and reads true.
        again.clear()
        assertFalse(again.has); assertEquals("", again.org)
        assertTrue(again.biometric); assertFalse(again.autoLogin); assertTrue(again.bootAutostart)
    }

    @Test fun updaterHandsTheApkToTheInstallerThroughFileProvider() {
        val apk = "not really an apk".toByteArray()
        // Lowercase hex, two digits per byte, is the form of digest this manifest carries.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // The mock server serves the payload once; the finally block shuts it down even if
        // download throws.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(apk))); start() }
        // Without this the package manager would report that this app may not request installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        try {
            val man = JSONObject().put("apk_url", server.url("/u.apk").toString()).put("sha256", sha).put("version_code", 92)
            // download fetches apk_url, checks the bytes against sha256 and returns true, then
            // starts the install activity that is read below.
            assertTrue(Updater.download(app, man))
        } finally { server.shutdown() }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The APK is exposed through the FileProvider authority il.lansafen.kesher.updates, under
        // the updates path, as update.apk.
        assertEquals("content://il.lansafen.kesher.updates/updates/update.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Registers the provider so the content resolver can open the URI; reading it must return
        // exactly the served bytes.
        Robolectric.setupContentProvider(FileProvider::class.java, "il.lansafen.kesher.updates")
        assertEquals(String(apk), app.contentResolver.openInputStream(i.data!!)!!.use { String(it.readBytes()) })
        // FileProvider throws IllegalArgumentException for a file that its path configuration does
        // not cover; filesDir must be one of those.
        try {
            FileProvider.getUriForFile(app, "il.lansafen.kesher.updates", File(app.filesDir, "update.apk"))
            fail("a file outside cache/updates got a URI")
        } catch (_: IllegalArgumentException) {}
    }

    @Test fun radioServiceShowsTheTextAndResetsTheRotorWhenANetworkComes() {
        RadioService.ensure(app, "Radio on")
        val start = shadowOf(app).nextStartedService
        // Builds the service from the intent that ensure started, so the notification text travels
        // through that intent.
        val ctl = Robolectric.buildService(RadioService::class.java, start).create().startCommand(0, 1)
        val n = shadowOf(ctl.get()).lastForegroundNotification
        assertEquals("Radio on", n.extras.getString(Notification.EXTRA_TEXT))
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val cb = cm.networkCallbacks.single { it is NetworkReadyCallback }
        // FAIL_THRESHOLD failures on entry 0 move the rotor to entry 1.
        repeat(DirRules.FAIL_THRESHOLD) { Api.rotor.fail(0) }
        assertEquals(1, Api.rotor.current())
        // A new network must reset the rotor to its first entry.
        cb.onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(0, Api.rotor.current())
        RadioService.halt(app)
        assertEquals(RadioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service must unregister its NetworkReadyCallback.
        ctl.destroy()
        assertTrue(cm.networkCallbacks.none { it is NetworkReadyCallback })
    }

    @Test fun locKeepsTheNewerFixWhenStartedAgain() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val loc = Loc(app)
        // A network fix at time 2000 is known before the first start; the GPS fix added later is
        // older (1000).
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { time = 2000 })
        loc.start()
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { time = 1000 })
        loc.start()   // as a login restarts Net: an older GPS fix does not replace the network one
        assertEquals(2000, loc.last!!.time)
        loc.stop()
    }

    @Test fun rxTapeKeepsTheLastTransmissionWithAudioAndPlaysIt() {
        // 3200 bytes, which the comment at play counts as 0.1 s at the 16000 rate passed to begin.
        val pcm = ByteArray(3200) { it.toByte() }
        // Two plain objects stand for the two receiving clients; RxTape tells the callers apart by
        // these tokens.
        val (main, monitor) = Any() to Any()
        RxTape.begin("Eli", 16000, main); RxTape.append(pcm, main); RxTape.end(main)
        // Two clients receive at once: the later one is kept whole, the other's frames and end don't touch it.
        RxTape.begin("Gil", 16000, main); RxTape.begin("Dan", 16000, monitor)
        RxTape.append(ByteArray(640), main); RxTape.append(pcm, monitor); RxTape.end(main)
        assertEquals("Eli", RxTape.last()!!.first)
        RxTape.end(monitor)
        // A transmission that ends with no audio never replaces the kept one.
        RxTape.begin("Eli", 16000, main); RxTape.end(main)   // no audio: the kept one stays
        assertEquals("Dan", RxTape.last()!!.first)
        val heard = ByteArrayOutputStream()
        // Collects every byte that any AudioTrack writes, so the test can check what replay
        // actually played.
        val l = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> heard.write(b) }
        ShadowAudioTrack.addAudioDataListener(l)
        try {
            assertTrue(RxTape.play())
            assertEquals("Dan", RxTape.nowPlaying())
            RxTape.stop()
            assertNull(RxTape.nowPlaying())
            assertTrue(RxTape.play())   // plays to its end (0.1 s), then nothing plays
            // Advances the main looper past the 0.1 s clip, then polls for up to 3 s of real time
            // while playback finishes on its own thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            val until = System.currentTimeMillis() + 3000
            while (RxTape.nowPlaying() != null && System.currentTimeMillis() < until) Thread.sleep(10)
            assertNull(RxTape.nowPlaying())
            // Only the trailing 3200 bytes are compared, since the first play, stopped early, may
            // already have written part of the clip.
            assertArrayEquals(pcm, heard.toByteArray().takeLast(pcm.size).toByteArray())
        } finally { ShadowAudioTrack.removeAudioDataListener(l) }
    }
}
