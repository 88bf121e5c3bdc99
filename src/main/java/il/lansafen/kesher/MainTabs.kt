package il.lansafen.kesher

// SKELETON: the tabs and pickers of MainActivity's screen (issue "Pickers and tabs").
class MainTabs(private val a: MainActivity) {
    /** Joins the tabs, btnContacts, btnCallEnd and sosBig to their handlers (onCreate). */
    fun bind() {}
    /** Refreshes the call bar, events and forces from Net (MainActivity.render). */
    fun render() {}
    fun startDm(name: String) {}
    /** Opens the call picker (Net.roster). */
    fun openCallPicker() {}
    fun buildPickerRows() {}
    fun humanName(name: String): String = name
    fun startCallTimer() {}
    fun stopCallTimer() {}
    /** Starts an SOS (sosBig, and the SOS hardware keys). */
    fun sos() {}
}
