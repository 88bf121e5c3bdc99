// Stand-in for a phone: its touchscreen and keys (and a microphone that hears silence), nothing
// more. Runs the app's MainActivity under Robolectric as a device whose ANDROID_ID is the first
// argument, pointed at the stand-in server (second argument, default http://127.0.0.1:8080/api)
// through Api's `kesher.base` setting. Reads commands from standard input, one a line, and prints
// the screen as text (the visible views' text, top to bottom) after each one and after each toast:
//   tap <id>              tap the view with that id name      row <text>   tap the view showing <text>
//   hold <id> / release <id>   press / lift a finger on it    long <text>  long-press it
//   type <field> <text>   type into the field (id name, or its hint's first word)
//   key down <code> / key up <code>   a hardware key           wait <seconds>
//   menu                  list the options menu               menu <title> choose an entry
//   restart               close the app and open it again     screen       print the screen again
// It ends at the end of input.
package il.lansafen.kesher.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import il.lansafen.kesher.MainActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Device {
    companion object {
        /** args: ANDROID_ID, optional server base. */
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("kesher.device.id", args.getOrElse(0) { "device-1" })
            System.setProperty("kesher.base", args.getOrElse(1) { "http://127.0.0.1:8080/api" })
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val r = JUnitCore().run(Device::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: ActivityController<MainActivity>
    private val a: MainActivity get() = act.get()
    private var real = System.currentTimeMillis()
    private var toasts = 0

    @Test fun run() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("kesher.device.id"))
        // The microphone hears 20 ms of silence every 20 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        act = Robolectric.buildActivity(MainActivity::class.java).setup()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("\u0000")
        }
        pump(); screen()
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
            pump()
            if (line == "\u0000") break
            if (line.isNullOrEmpty()) continue
            println("> $line")
            runCatching { command(line) }.onFailure { println("! ${it.message ?: it}") }
            pump(); screen()
        }
    }

    /** Runs the main looper up to the real time now; prints the screen after a new toast. */
    private fun pump() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - real))
        real = now
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
            screen()
        }
    }

    private fun command(line: String) {
        val w = line.split(" ", limit = 2)
        val arg = w.getOrElse(1) { "" }
        when (w[0]) {
            "tap" -> view(arg).performClick()
            "hold" -> touch(view(arg), MotionEvent.ACTION_DOWN)
            "release" -> touch(view(arg), MotionEvent.ACTION_UP)
            "row" -> clickable(text(arg)).performClick()
            "long" -> clickable(text(arg)).performLongClick()
            "type" -> arg.split(" ", limit = 2).let { field(it[0]).setText(it.getOrElse(1) { "" }) }
            "key" -> arg.split(" ").let { (dir, code) ->
                a.dispatchKeyEvent(KeyEvent(if (dir == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code.toInt()))
            }
            "wait" -> {
                val until = System.currentTimeMillis() + (arg.toDouble() * 1000).toLong()
                while (System.currentTimeMillis() < until) { Thread.sleep(50); pump() }
            }
            "menu" -> menu(arg)
            "restart" -> { act.pause().stop().destroy(); act = Robolectric.buildActivity(MainActivity::class.java).setup() }
            "screen" -> {}
            else -> println("! unknown: $line")
        }
    }

    private fun view(name: String): View {
        val id = a.resources.getIdentifier(name, "id", a.packageName)
        return a.findViewById(id) ?: error("no view $name")
    }

    /** The text field with id [name], else the one whose hint starts with the word [name]. */
    private fun field(name: String): EditText =
        runCatching { view(name) as EditText }.getOrNull() ?: shown().filterIsInstance<EditText>()
            .firstOrNull { it.hint?.split(" ")?.first().equals(name, true) } ?: error("no field $name")

    private fun touch(v: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
    }

    /** The visible text view whose text is [s], else the first that contains it. */
    private fun text(s: String): View {
        val all = shown().filterIsInstance<TextView>()
        return all.firstOrNull { it.text.toString() == s } ?: all.firstOrNull { it.text.contains(s) } ?: error("no row $s")
    }

    private fun clickable(v: View): View {
        var p: View? = v
        while (p != null && !p.isClickable && !p.isLongClickable) p = p.parent as? View
        return p ?: v
    }

    /** Lists the options menu, or chooses the entry titled [title]. */
    private fun menu(title: String) {
        val m = RoboMenu(a)
        a.onCreateOptionsMenu(m); a.onPrepareOptionsMenu(m)
        val items = items(m)
        if (title.isEmpty()) items.forEach { println("menu: " + (if (it.isCheckable) if (it.isChecked) "[x] " else "[ ] " else "") + it.title) }
        else a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, items.firstOrNull { it.title.toString() == title } ?: error("no menu $title"))
    }

    private fun items(m: Menu): List<android.view.MenuItem> = (0 until m.size()).flatMap {
        val i = m.getItem(it); listOf(i) + (i.subMenu?.let(::items) ?: emptyList())
    }

    private fun shown(v: View = a.findViewById(android.R.id.content)!!): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    private fun name(v: View) =
        if (v.id == View.NO_ID) "-" else runCatching { a.resources.getResourceEntryName(v.id) + ":" }.getOrDefault("-")

    /** A view without text: the colour it draws with most, e.g. "(drawn in #3DDC84)". */
    private fun drawn(v: View): String {
        val c = Canvas(Bitmap.createBitmap(maxOf(v.width, 100), maxOf(v.height, 40), Bitmap.Config.ARGB_8888))
        v.draw(c)
        val s = shadowOf(c)
        val colours = (0 until s.roundRectPaintHistoryCount).map { s.getDrawnRoundRect(it).paint.color } +
            (0 until s.rectPaintHistoryCount).map { s.getDrawnRect(it).paint.color } +
            (0 until s.circlePaintHistoryCount).map { s.getDrawnCircle(it).paint.color } +
            (0 until s.pathPaintHistoryCount).map { s.getDrawnPathPaint(it).color }
        val top = colours.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: return "(blank)"
        return "(drawn in #%06X)".format(top and 0xFFFFFF)
    }

    /** The visible views' text, in layout order: "id: text", or "- text" for views without an id. */
    private fun screen() {
        println("----")
        var box = ""   // a check box without text goes in front of the text after it
        for (v in shown()) {
            if (v !is TextView) { if (v !is ViewGroup && v.id != View.NO_ID) println(name(v) + " " + drawn(v)); continue }
            var t = v.text.toString().replace("\n", " | ")
            if (v.transformationMethod is PasswordTransformationMethod) t = "•".repeat(t.length)
            if (v is EditText && t.isEmpty()) t = "_ (${v.hint ?: ""})"
            if (v is CompoundButton) { t = (if (v.isChecked) "[x] " else "[ ] ") + t; if (v.text.isEmpty()) { box = t; continue } }
            if (t.isBlank()) continue
            println(name(v) + " " + box + t); box = ""
        }
        println("----")
        System.out.flush()
    }
}
