package il.lansafen.kesher

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The tabs and pickers of MainActivity's screen: contacts and private calls, the call picker
 * with group calls, the private call bar, calls, forces, events, SOS and the map.
 */
class MainTabs(private val a: MainActivity) {
    private val panes = listOf(R.id.eventsPane, R.id.forcesPane, R.id.mapPane, R.id.sosView)
    /** Where mapThumb sits in the channel pane while the map tab borrows it. */
    private var thumbHome: Triple<ViewGroup, Int, ViewGroup.LayoutParams>? = null
    private var callStart = 0L
    private val callTick = object : Runnable {
        override fun run() {
            v<TextView>(R.id.tvCallState).text = a.elapsed(callStart)
            a.ui.postDelayed(this, 1000)
        }
    }

    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!

    /** Joins the tabs, btnContacts, btnCallEnd and sosBig to their handlers (onCreate). */
    fun bind() {
        mapOf(R.id.tabChan to null, R.id.tabEvents to R.id.eventsPane, R.id.tabForces to R.id.forcesPane,
            R.id.tabMap to R.id.mapPane, R.id.tabSos to R.id.sosView)
            .forEach { (tab, pane) -> v<View>(tab).setOnClickListener { show(pane) } }
        v<View>(R.id.btnContacts).setOnClickListener { openContacts() }
        v<View>(R.id.btnContacts).setOnLongClickListener { openCallPicker(); true }
        v<View>(R.id.btnCallEnd).setOnClickListener { a.net.ptt?.endCall() }
        v<View>(R.id.sosBig).setOnClickListener { sos() }
    }

    /** Shows [pane] (null: the channel pane); the map pane takes mapThumb from the channel pane. */
    private fun show(pane: Int?) {
        val box = v<View>(R.id.eventsPane).parent as ViewGroup
        for (i in 0 until box.childCount) box.getChildAt(i).let {
            val on = if (it.id in panes) it.id == pane else pane == null
            it.visibility = if (on) View.VISIBLE else View.GONE
        }
        val thumb = v<View>(R.id.mapThumb)
        val map = v<ViewGroup>(R.id.mapPane)
        if (pane == R.id.mapPane && thumbHome == null) {
            val home = thumb.parent as ViewGroup
            thumbHome = Triple(home, home.indexOfChild(thumb), thumb.layoutParams)
            home.removeView(thumb)
            map.addView(thumb, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else if (pane != R.id.mapPane) thumbHome?.let { (home, i, lp) ->
            map.removeView(thumb); home.addView(thumb, i, lp); thumbHome = null
        }
    }

    /** Refreshes the labels, the call bar, events and forces from Net (MainActivity.render). */
    fun render() {
        listOf(R.id.tabChan to R.string.tab_channels, R.id.tabEvents to R.string.tab_events,
            R.id.tabForces to R.string.tab_forces, R.id.tabMap to R.string.tab_map, R.id.tabSos to R.string.sos_title,
            R.id.btnContacts to R.string.btn_contacts, R.id.btnCallEnd to R.string.btn_end_dm,
            R.id.sosBig to R.string.sos_title, R.id.tvForcesTitle to R.string.pane_forces)
            .forEach { (id, s) -> v<TextView>(id).text = L.t(s) }
        val dm = a.dmWith
        v<View>(R.id.callBar).visibility = if (dm != null) View.VISIBLE else View.GONE
        v<TextView>(R.id.tvCallName).text = dm ?: ""

        val events = v<LinearLayout>(R.id.eventsBox)
        events.removeAllViews()
        events.addView(a.pickerRow(L.t(R.string.call_pick), onTap = { openCalls() }))
        if (a.net.events.isEmpty()) events.addView(a.pickerRow(L.t(R.string.no_events), onTap = {}))
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.US)
        a.net.events.forEach { e ->
            val kind = if (e.kind == "sos") L.t(R.string.sos_title)
                else Api.CALL_TYPES.firstOrNull { it.text == e.kind }?.let { L.t(it.label) } ?: e.kind
            events.addView(a.pickerRow("${fmt.format(Date(e.atMs))}  $kind  ${e.title}", onTap = {}))
        }

        // Each unit with the channel it is on (its slug).
        val forces = v<LinearLayout>(R.id.forcesBox)
        forces.removeAllViews()
        val chans = a.net.config?.channels.orEmpty()
        a.net.roster.sortedWith(compareBy(OrgRosterHasOrg, OrgRosterOfflineFirst, OrgRosterOrgName, OrgRosterName, OrgRosterSlug))
            .forEach { e ->
                val on = chans.firstOrNull { it.slug == e.slug && it.host == null }?.name ?: e.slug
                forces.addView(a.pickerRow(label(e.name, e.online) + (if (on.isBlank()) "" else "  —  $on"), e.online, onTap = { movePeer(e) }))
            }
    }

    /** The contacts picker: a row that opens the call picker, then Net.contacts. */
    private fun openContacts() {
        a.openPicker(L.t(R.string.pick_contacts), L.t(R.string.pick_hint_ct)) { rows ->
            rows.addView(a.pickerRow(L.t(R.string.pick_calls), onTap = { openCallPicker() }))
            a.net.contacts.sortedWith(compareBy(DeviceContactsOfflineFirst, DeviceContactsOrgName, DeviceContactsName))
                .map { MainActivity.Contact(it.name, it.online) }
                .forEach { c -> rows.addView(a.pickerRow(label(c.name, c.online), c.online, onTap = ContactTapAction(c, a))) }
        }
    }

    /** Starts a private call with the contact or roster peer of that name. */
    fun startDm(name: String) {
        val e = (a.net.contacts + a.net.roster).firstOrNull { it.name == name } ?: return
        a.net.ptt?.callPeer(e.peerId, name)
    }

    /** Opens the call picker (Net.roster) with an empty selection. */
    fun openCallPicker() {
        a.pickSel.clear()
        a.openPicker(L.t(R.string.pick_calls), L.t(R.string.pick_hint_call)) { fillCallRows(it) }
    }

    /** Redraws the call picker's rows from pickSel. */
    fun buildPickerRows() {
        val rows = v<LinearLayout>(R.id.pickRows)
        rows.removeAllViews()
        fillCallRows(rows)
    }

    /** The group-call row while a selection is open, then the other roster entries, online first. */
    private fun fillCallRows(rows: LinearLayout) {
        val roster = a.net.roster.filter { it.peerId != a.net.deviceId }
            .sortedWith(compareBy(OrgRosterOfflineFirst, OrgRosterName))
        if (a.pickSel.isNotEmpty())
            rows.addView(a.pickerRow(L.t(R.string.pick_group_call, a.pickSel.size), onTap = PickerCallSelected(roster, a)))
        roster.forEach { e ->
            val picked = e.name in a.pickSel
            rows.addView(a.pickerRow(label(e.name, e.online), e.online, picked, PickerRowCall(e, a, picked),
                PickerRowToggle(picked, a, e), PickerRowToggle(picked, a, e)))
        }
    }

    /** The name with its organization, when the roster or contacts give one. */
    fun humanName(name: String): String {
        val e = a.net.roster.firstOrNull { it.name == name } ?: a.net.contacts.firstOrNull { it.name == name }
        return e?.orgName?.takeIf(String::isNotBlank)?.let { "$name · $it" } ?: name
    }

    private fun label(name: String, online: Boolean) =
        if (online) humanName(name) else humanName(name) + " · " + L.t(R.string.pick_offline)

    /** The call kinds; a row sends a call with the last location and the joined channel's id. */
    private fun openCalls() {
        a.openPicker(L.t(R.string.call_pick), "") { rows ->
            Api.CALL_TYPES.forEach { t ->
                rows.addView(a.pickerRow(L.t(t.label), onTap = {
                    a.closePicker()
                    val l = a.net.loc.last
                    val p = a.net.ptt
                    val chan = a.net.config?.channels
                        ?.firstOrNull { it.slug == p?.channel?.value && it.host == p.channelHost.value }
                    val ctx = Api.CallContext(l?.latitude, l?.longitude, chan?.id)
                    a.scope.launch(Dispatchers.IO) { CallRowSend(a, t, ctx).execute() }
                }))
            }
        }
    }

    /** Offers config.channels for [e]; the choice goes through PeerChannelSend unless one is pending. */
    private fun movePeer(e: Api.RosterEntry) {
        val chans = a.net.config?.channels ?: return
        a.openPicker(L.t(R.string.peer_pick_title, humanName(e.name)), L.t(R.string.peer_pick_hint)) { rows ->
            chans.forEach { ch ->
                rows.addView(a.pickerRow(ch.name, onTap = {
                    if (!a.peerBusy) {
                        a.peerBusy = true
                        a.closePicker()
                        val tok = a.net.getDeviceToken() ?: ""
                        a.scope.launch(Dispatchers.IO) { PeerChannelSend(tok, a, e.peerId, ch, e).execute() }
                    }
                }))
            }
        }
    }

    fun startCallTimer() {
        callStart = SystemClock.uptimeMillis()
        a.ui.removeCallbacks(callTick)
        callTick.run()
    }

    fun stopCallTimer() {
        a.ui.removeCallbacks(callTick)
        v<TextView>(R.id.tvCallState).text = ""
    }

    /** Sends an SOS (sosBig, and the SOS hardware keys) and shows whether it was sent. */
    fun sos() {
        a.scope.launch(Dispatchers.IO) {
            val ok = SosSend(a).execute()
            a.ui.post {
                Toast.makeText(a, L.t(if (ok) R.string.sos_sent else R.string.sos_failed), Toast.LENGTH_LONG).show()
            }
        }
    }
}
