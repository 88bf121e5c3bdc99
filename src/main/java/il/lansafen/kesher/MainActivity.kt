package il.lansafen.kesher

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The radio screen: starts Net, shows its state, and turns touches and hardware keys into PTT.
 *  The tabs and pickers live in MainTabs, the login in LoginForm. */
class MainActivity : Activity() {
    data class Contact(val name: String, val online: Boolean)

    lateinit var net: Net
    val ui = Handler(Looper.getMainLooper())
    lateinit var tones: Tones
    lateinit var vu: VuView
    var green = 0
    var amber = 0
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

    private lateinit var root: View
    private lateinit var tvOrg: TextView
    private lateinit var tvNet: TextView
    private lateinit var tvChanLabel: TextView
    private lateinit var tvChannel: TextView
    private lateinit var tvSpkTag: TextView
    private lateinit var tvSpkName: TextView
    private lateinit var tvSpkTime: TextView
    private lateinit var tvPttHint: TextView
    private lateinit var btnScan: TextView
    private lateinit var btnLast: TextView
    private lateinit var scanBar: View
    private lateinit var scanSub: TextView
    private lateinit var monPop: View
    private lateinit var pickView: View
    private lateinit var pickRows: LinearLayout

    /** The client whose flows the Ptt*Collector classes run on, and their job. */
    private var watched: PttClient? = null
    private var watchJob: Job? = null
    private val keyLatch = PttKeys.Latch()
    private var spkSince = 0L
    private var scanRestored = false

    private val tick = object : Runnable {
        override fun run() {
            tvSpkTime.text = elapsed(spkSince)
            ui.postDelayed(this, 1000)
        }
    }

    /** The broadcast actions of hardware PTT, SOS and channel keys. */
    private val keys = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val a = i.action ?: return
            when (a) {
                in PttKeys.TX_START -> pttKey(true)
                in PttKeys.TX_END -> pttKey(false)
                in PttKeys.SOS_DOWN -> tabs.sos()
                in PttKeys.CH_UP -> stepChannel(1)
                in PttKeys.CH_DOWN -> stepChannel(-1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.attach(this)
        liveMain = WeakReference(this)
        Owner.apply(this)
        setContentView(R.layout.activity_main)
        green = getColor(R.color.green); amber = getColor(R.color.amber)
        root = findViewById(R.id.root)!!
        tvOrg = findViewById(R.id.tvOrg)!!
        tvNet = findViewById(R.id.tvNet)!!
        tvChanLabel = findViewById(R.id.tvChanLabel)!!
        tvChannel = findViewById(R.id.tvChannel)!!
        tvSpkTag = findViewById(R.id.tvSpkTag)!!
        tvSpkName = findViewById(R.id.tvSpkName)!!
        tvSpkTime = findViewById(R.id.tvSpkTime)!!
        tvPttHint = findViewById(R.id.tvPttHint)!!
        btnScan = findViewById(R.id.btnScan)!!
        btnLast = findViewById(R.id.btnLast)!!
        scanBar = findViewById(R.id.scanBar)!!
        scanSub = findViewById(R.id.scanSub)!!
        monPop = findViewById(R.id.monPop)!!
        pickView = findViewById(R.id.pickView)!!
        pickRows = findViewById(R.id.pickRows)!!
        vu = findViewById(R.id.vu)!!
        tones = Tones(this, netVolume = { 1f })
        net = Net(this, scope)
        net.onChanged = { render() }
        net.onEmergencySpeaker = { who, _ -> showMonPop(who, L.t(R.string.emg_net), null) }
        net.onMonitorSpeaker = { who, _, addr -> showMonPop(who, L.t(R.string.mon_pop_tag), addr) }

        findViewById<View>(R.id.pttStrip)!!.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> net.ptt?.pttDown()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> net.ptt?.pttUp()
            }
            true
        }
        tvChannel.setOnClickListener { openChannelPicker() }
        btnScan.setOnClickListener { net.loadSiblingChannels { openScanPicker(it, net.savedMonitorKeys().toMutableSet()) } }
        btnLast.setOnClickListener { replay() }
        registerReceiver(keys, IntentFilter().apply { PttKeys.ALL_ACTIONS.forEach(::addAction) }, Context.RECEIVER_EXPORTED)

        tabs.bind()
        net.provisionFrom(intent)
        net.start()
        login.autoStart()
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (net.provisionFrom(intent)) { net.stop(); net.start() }
    }

    override fun onDestroy() {
        unregisterReceiver(keys)
        ui.removeCallbacksAndMessages(null)
        stopReplay()
        net.stopMonitors()
        net.stop()
        tones.release()
        scope.cancel()
        if (liveMain?.get() === this) liveMain = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        login.addMenu(menu)
        menu.add(0, R.string.lang_title, 0, L.t(R.string.lang_title))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (login.onMenu(item)) return true
        if (item.itemId != R.string.lang_title) return super.onOptionsItemSelected(item)
        openPicker(L.t(R.string.lang_title), "") { rows ->
            L.NAMES.forEach { (code, name) ->
                rows.addView(pickerRow(name, onTap = { L.set(code); closePicker(); render() }))
            }
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            in PttKeys.PTT -> pttKey(true)
            in PttKeys.SOS -> if (event.repeatCount == 0) tabs.sos()
            in PttKeys.CHANNEL_UP -> if (event.repeatCount == 0) stepChannel(1)
            in PttKeys.CHANNEL_DOWN -> if (event.repeatCount == 0) stepChannel(-1)
            KeyEvent.KEYCODE_BACK -> if (pickView.visibility == View.VISIBLE) closePicker() else return super.onKeyDown(keyCode, event)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode in PttKeys.PTT) { pttKey(false); return true }
        return super.onKeyUp(keyCode, event)
    }

    /** A hardware PTT press or release, debounced by the latch. */
    private fun pttKey(down: Boolean) {
        if (down) { if (keyLatch.press()) net.ptt?.pttDown() }
        else if (keyLatch.release()) net.ptt?.pttUp()
    }

    /** Moves [step] places through the home channels (those without a host). */
    private fun stepChannel(step: Int) {
        val home = net.config?.channels?.filter { it.host == null }.orEmpty()
        if (home.isEmpty()) return
        val at = home.indexOfFirst { it.slug == net.ptt?.channel?.value && net.ptt?.channelHost?.value == null }
        val next = if (at < 0) 0 else (at + step).mod(home.size)
        net.selectChannel(home[next].slug)
    }

    private fun openChannelPicker() {
        val chans = net.config?.channels ?: return
        openPicker(L.t(R.string.chan_pick), L.t(R.string.pick_hint_ch)) { rows ->
            chans.forEach { c -> rows.addView(pickerRow(c.name, onTap = { net.selectChannel(c.slug, c.host); closePicker() })) }
        }
    }

    /** The scan picker over [list]: each row toggles its "host|slug" key in [sel]; the last row applies it. */
    private fun openScanPicker(list: List<Net.MonChan>, sel: MutableSet<String>) {
        openPicker(L.t(R.string.scan_title), L.t(R.string.pick_hint_scan)) { rows ->
            list.forEach { m ->
                val key = m.host + "|" + m.slug
                val flip = { if (!sel.remove(key)) sel.add(key); openScanPicker(list, sel) }
                rows.addView(pickerRow("${m.name} · ${m.hostName}", checked = key in sel, onTap = flip, onCheck = flip))
            }
            rows.addView(pickerRow(L.t(R.string.pick_scan), onTap = {
                net.setMonitors(list.filter { it.host + "|" + it.slug in sel })
                net.saveMonitorKeys(sel.toSet())
                closePicker(); render()
            }))
        }
    }

    /** Once a config is there, monitors the saved scan keys again. */
    private fun restoreScan() {
        if (scanRestored || net.config == null) return
        scanRestored = true
        val keys = net.savedMonitorKeys()
        if (keys.isEmpty()) return
        net.loadSiblingChannels { list ->
            net.setMonitors(list.filter { it.host + "|" + it.slug in keys }); render()
        }
    }

    private fun replay() {
        if (RxTape.nowPlaying() != null) stopReplay()
        else if (!RxTape.play()) Toast.makeText(this, L.t(R.string.last_empty), Toast.LENGTH_SHORT).show()
        render()
    }

    /** The card of who speaks on the emergency or a monitored channel; hidden when [who] is null. */
    private fun showMonPop(who: String?, tag: String, chan: String?) {
        monPop.visibility = if (who == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.monPopTag)!!.text = tag
        findViewById<TextView>(R.id.monPopWho)!!.text = who ?: ""
        findViewById<TextView>(R.id.monPopChan)!!.text = chan ?: ""
    }

    /** Shows the picker overlay (pickView) with [title] and [hint]; [fill] adds the rows to pickRows. */
    fun openPicker(title: String, hint: String, fill: (LinearLayout) -> Unit) {
        findViewById<TextView>(R.id.pickTitle)!!.text = title
        findViewById<TextView>(R.id.pickHint)!!.text = hint
        pickRows.removeAllViews()
        fill(pickRows)
        pickView.visibility = View.VISIBLE
    }

    /** A picker row: [text]; an offline row is dimmed; [checked] non-null shows a check box that runs [onCheck]. */
    fun pickerRow(text: String, online: Boolean = true, checked: Boolean? = null, onTap: () -> Unit,
                  onLong: (() -> Unit)? = null, onCheck: (() -> Unit)? = null): View {
        val row = LinearLayout(this)
        row.setPadding(24, 24, 24, 24)
        if (checked != null) row.addView(CheckBox(this).apply {
            isChecked = checked
            setOnClickListener { (onCheck ?: onTap)() }
        })
        row.addView(TextView(this).apply { this.text = text; textSize = 18f })
        if (!online) row.alpha = 0.4f
        row.setOnClickListener { onTap() }
        if (onLong != null) row.setOnLongClickListener { onLong(); true }
        return row
    }

    fun closePicker() { pickView.visibility = View.GONE; pickRows.removeAllViews() }

    /** Runs the five Ptt*Collector classes on [c] until another client comes; while Net has none,
     *  the old client's collectors run on, so that they see the state it was left in. */
    private fun watch(c: PttClient?) {
        watched = c
        if (c == null) return
        watchJob?.cancel()
        watchJob = c.let {
            scope.launch {
                launch { PttStateCollector(it, this@MainActivity)(this) }
                launch { PttSpeakerCollector(it, this@MainActivity)(this) }
                launch { PttChannelCollector(it, this@MainActivity)(this) }
                launch { PttMembersCollector(it, this@MainActivity)(this) }
                launch { PttInCallCollector(it, this@MainActivity)(this) }
            }
        }
    }

    fun render() {
        if (net.ptt !== watched) watch(net.ptt)
        restoreScan()
        val cfg = net.config
        val p = net.ptt
        root.layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        val members = p?.members?.value.orEmpty()
        tvNet.text = net.fault ?: if (cfg == null) L.t(R.string.net_connecting) else L.t(R.string.conn_ok_n, members.size)
        tvOrg.text = cfg?.let { "${it.tenantName} · ${it.name}" } ?: L.t(R.string.app_name)
        tvChanLabel.text = L.t(R.string.l_talkgroup)
        val slug = p?.channel?.value
        val chan = cfg?.channels?.firstOrNull { it.slug == slug && it.host == p.channelHost.value }?.name ?: slug
        tvChannel.text = if (chan == null) L.t(R.string.l_channel_empty)
            else chan + "\n" + L.t(R.string.l_in_channel, members.size) + ": " + members.joinToString { it.name }
        tvSpkTag.text = L.t(if (tx) R.string.s_tx else if (rxFrom != null) R.string.s_rx else R.string.radio_idle)
        tvSpkName.text = if (tx) cfg?.name ?: "" else rxFrom ?: ""
        val st = p?.state?.value
        tvPttHint.text = L.t(when {
            st == null || st == PttClient.State.IDLE || st == PttClient.State.CONNECTING -> R.string.ptt_no_link
            p.locked.value -> R.string.ptt_locked
            tx -> R.string.ptt_talking
            busy -> R.string.ptt_denied
            else -> R.string.ptt_ready
        })
        val mon = net.monitoredKeys
        val monChans = net.siblingChannels.filter { it.host + "|" + it.slug in mon }
        scanBar.visibility = if (monChans.isEmpty()) View.GONE else View.VISIBLE
        scanSub.text = L.t(R.string.scan_sub, monChans.joinToString(transform = MonChanHostName))
        btnScan.text = L.t(if (mon.isEmpty()) R.string.btn_scan else R.string.btn_scan_on)
        btnLast.text = L.t(if (RxTape.nowPlaying() != null) R.string.btn_last_playing else R.string.btn_last)
        tabs.render()
    }

    /** Starts the running time of the current speaker in tvSpkTime. */
    fun startTimer() {
        spkSince = SystemClock.uptimeMillis()
        ui.removeCallbacks(tick); tick.run()
    }

    /** The time since [t0] (uptime ms) as m:ss, for the speaker's and the private call's timers. */
    internal fun elapsed(t0: Long): String {
        val s = (SystemClock.uptimeMillis() - t0) / 1000
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    fun stopTimer() { ui.removeCallbacks(tick); tvSpkTime.text = "" }
    fun startCallTimer() { tabs.startCallTimer() }
    fun stopCallTimer() { tabs.stopCallTimer() }
    fun stopReplay() { RxTape.stop() }
    fun startDm(name: String) = tabs.startDm(name)
    fun buildPickerRows() = tabs.buildPickerRows()
    fun humanName(name: String): String = tabs.humanName(name)
}
