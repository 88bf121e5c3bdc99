package il.lansafen.kesher

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope

// SKELETON: to be written for real (issue "Start and screen"). The tabs and pickers of issue
// "Pickers and tabs" live in MainTabs, the login of issue "Login" in LoginForm.
class MainActivity : Activity() {
    data class Contact(val name: String, val online: Boolean)

    lateinit var net: Net
    val ui = Handler(Looper.getMainLooper())
    lateinit var tones: Tones
    lateinit var vu: VuView
    var green = Color.GREEN
    var amber = Color.YELLOW
    val transmitTimeout = Runnable { net.ptt?.pttUp() }
    var tx = false
    var busy = false
    var peerBusy = false
    var rxFrom: String? = null
    var dmWith: String? = null
    val pickSel = LinkedHashSet<String>()
    var vLoginMsg: TextView? = null
    val scope = MainScope()
    val tabs = MainTabs(this)
    val login = LoginForm(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.attach(this)
        liveMain = WeakReference(this)
        setContentView(R.layout.activity_main)
        vu = findViewById(R.id.vu)!!
        tones = Tones(this)
        net = Net(this, scope)
        tabs.bind()
        login.autoStart()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { login.addMenu(menu); return true }
    override fun onOptionsItemSelected(item: MenuItem): Boolean = login.onMenu(item) || super.onOptionsItemSelected(item)

    /** Shows the picker overlay (pickView) with [title] and [hint]; [fill] adds the rows to pickRows. */
    fun openPicker(title: String, hint: String, fill: (LinearLayout) -> Unit) {}
    /** A picker row: [text]; an offline row is dimmed; [checked] non-null shows a check box that runs [onCheck]. */
    fun pickerRow(text: String, online: Boolean = true, checked: Boolean? = null, onTap: () -> Unit,
                  onLong: (() -> Unit)? = null, onCheck: (() -> Unit)? = null): android.view.View = TextView(this)

    fun render() { tabs.render() }
    fun startTimer() {}
    fun stopTimer() {}
    fun startCallTimer() { tabs.startCallTimer() }
    fun stopCallTimer() { tabs.stopCallTimer() }
    fun stopReplay() { RxTape.stop() }
    fun startDm(name: String) = tabs.startDm(name)
    fun closePicker() {}
    fun buildPickerRows() = tabs.buildPickerRows()
    fun humanName(name: String): String = tabs.humanName(name)
}
