package il.lansafen.kesher

/** Tap an online row: call it; while a selection is open, just (de)select it. */
internal class PickerRowCall(private val entry: Api.RosterEntry, private val activity: MainActivity, private val picked: Boolean) : () -> Unit {
            override fun invoke() {
                // Offline rows ignore taps, even while a selection is open.
                if (!entry.online) return
                if (activity.pickSel.isNotEmpty()) {
                    if (picked) activity.pickSel.remove(entry.name) else activity.pickSel.add(entry.name)
                    activity.buildPickerRows()
                } else {
                    // With no selection, a tap calls this one peer; if ptt is null, nothing is
                    // called.
                    activity.net.ptt?.callPeer(entry.peerId, entry.name)
                    activity.closePicker()
                }
            }
        }
