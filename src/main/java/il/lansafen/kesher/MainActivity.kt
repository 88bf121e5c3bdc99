package il.lansafen.kesher

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope

// SKELETON: to be written for real (issue "Start and screen").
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
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.attach(this)
        liveMain = WeakReference(this)
        setContentView(R.layout.activity_main)
        vu = findViewById(R.id.vu)!!
        tones = Tones(this)
        net = Net(this, scope)
    }

    fun render() {}
    fun startTimer() {}
    fun stopTimer() {}
    fun startCallTimer() {}
    fun stopCallTimer() {}
    fun stopReplay() {}
    fun startDm(name: String) {}
    fun closePicker() {}
    fun buildPickerRows() {}
    fun humanName(name: String): String = name
}
