package il.lansafen.kesher

import android.view.Menu
import android.view.MenuItem

// SKELETON: the login form, stored credentials and their menu options (issue "Login").
class LoginForm(private val a: MainActivity) {
    /** At start: logs in with stored credentials when Creds allows. */
    fun autoStart() {}
    /** Opens the form (menu; and when Net reports the device unassigned). */
    fun show() {}
    fun addMenu(menu: Menu) {}
    fun onMenu(item: MenuItem): Boolean = false
}
