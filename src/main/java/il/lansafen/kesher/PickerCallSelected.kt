/*
 * Calls every online roster peer whose name is in the picker selection, clears that selection,
 * then closes the picker.
 */
package il.lansafen.kesher

internal class PickerCallSelected(private val roster: List<Api.RosterEntry>, private val activity: MainActivity) : () -> Unit {
        override fun invoke() {
            val targets = roster.filter { it.online && activity.pickSel.contains(it.name) }
                .map { it.peerId to it.name }
            activity.pickSel.clear()
            // Nothing is called when no peer qualifies or ptt is null.
            if (targets.isNotEmpty()) activity.net.ptt?.callPeers(targets)
            activity.closePicker()
        }
    }
