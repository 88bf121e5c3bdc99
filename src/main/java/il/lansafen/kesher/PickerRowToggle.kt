/*
 * Adds or removes one entry's name in the picker selection, going by the picked flag captured at
 * construction, then rebuilds the rows.
 */
package il.lansafen.kesher

internal class PickerRowToggle(private val picked: Boolean, private val activity: MainActivity, private val entry: Api.RosterEntry) : () -> Unit {
            override fun invoke() {
                if (picked) activity.pickSel.remove(entry.name) else activity.pickSel.add(entry.name)
                activity.buildPickerRows()
            }
        }
