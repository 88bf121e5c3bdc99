/*
 * Tap handler for a contact: only an online contact opens a direct message, after which the picker
 * closes.
 */
package il.lansafen.kesher

class ContactTapAction(
    private val contact: MainActivity.Contact,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (contact.online) {
            activity.startDm(contact.name)
            activity.closePicker()
        }
    }
}
