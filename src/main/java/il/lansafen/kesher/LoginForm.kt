package il.lansafen.kesher

import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread

/** The responder login: a form laid over the screen, the stored credentials and
 *  their menu options. Each menu entry's item id is its title's string id. */
class LoginForm(private val a: MainActivity) {
    private val creds by lazy { Creds(a) }
    private lateinit var org: EditText
    private lateinit var user: EditText
    private lateinit var pass: EditText
    /** Set once the form has been opened for an unassigned device, so it opens only once. */
    private var asked = false

    /** The form's message line; it is a.vLoginMsg, where ResponderLogin writes its outcome. */
    private val msg: TextView by lazy { TextView(a).also { a.vLoginMsg = it } }

    /** The form, built on first use and laid over the content on the first [show]. The device
     *  stand-in finds its fields by their hint. */
    private val panel: LinearLayout by lazy {
        val p = LinearLayout(a)
        p.orientation = LinearLayout.VERTICAL
        p.setBackgroundColor(Color.WHITE)
        p.setPadding(24, 24, 24, 24)
        p.isClickable = true   // taps stay off the screen below
        p.addView(TextView(a).apply { text = L.t(R.string.login_title) })
        org = field(R.string.login_org, InputType.TYPE_CLASS_TEXT).also(p::addView)
        user = field(R.string.login_user, InputType.TYPE_CLASS_TEXT).also(p::addView)
        pass = field(R.string.login_pass, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).also(p::addView)
        p.addView(Button(a).apply { text = L.t(R.string.login_go); setOnClickListener { submit() } })
        p.addView(msg)
        p.addView(Button(a).apply { text = L.t(R.string.btn_close); setOnClickListener { p.visibility = View.GONE } })
        p
    }

    private fun field(hint: Int, type: Int) = EditText(a).apply { this.hint = L.t(hint); inputType = type }

    /** At start: logs in with stored credentials when Creds allows (after BiometricPrompt when
     *  biometric is on); otherwise opens the form the first time Net reports the device unassigned,
     *  by wrapping the net's onChanged once MainActivity has set it. */
    fun autoStart() {
        val c = creds
        if (c.autoLogin && c.has) {
            if (c.biometric) unlock { run(c.org, c.username, c.password) } else run(c.org, c.username, c.password)
            return
        }
        a.ui.post {
            val prev = a.net.onChanged
            a.net.onChanged = {
                prev?.invoke()
                if (a.net.unassigned && !asked) { asked = true; show() }
            }
        }
    }

    /** BiometricPrompt must succeed before [go]; a cancel or an error opens the form instead. */
    private fun unlock(go: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { show(); return }
        BiometricPrompt.Builder(a)
            .setTitle(L.t(R.string.login_title))
            .setNegativeButton(L.t(R.string.btn_cancel), a.mainExecutor) { _, _ -> show() }
            .build()
            .authenticate(CancellationSignal(), a.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = go()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = show()
            })
    }

    /** Opens the form (menu; and when Net reports the device unassigned). */
    fun show() {
        if (panel.parent == null) a.addContentView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.visibility = View.VISIBLE
    }

    private fun submit() {
        val u = user.text.toString().trim()
        val p = pass.text.toString()
        if (u.isEmpty() || p.isEmpty()) { msg.text = L.t(R.string.login_missing); return }
        run(org.text.toString().trim(), u, p)
    }

    /** Runs ResponderLogin off the UI thread; when it has shown login_ok the three values are
     *  saved, otherwise its message shows in the form and nothing is stored. */
    private fun run(o: String, u: String, p: String) {
        msg.text = L.t(R.string.login_working)
        val id = a.net.deviceId
        thread {
            ResponderLogin(o, id, u, p, a).execute()
            // Posted after ResponderLogin's own post, so the message is already in place.
            a.ui.post {
                if (msg.text.toString() == a.getString(R.string.login_ok)) creds.save(u, p, o) else show()
            }
        }
    }

    fun addMenu(menu: Menu) {
        menu.add(0, R.string.auth_login_title, 0, L.t(R.string.auth_login_title))
        menu.add(0, R.string.auth_logout_title, 0, L.t(R.string.auth_logout_title))
        menu.add(0, R.string.opt_autologin, 0, L.t(R.string.opt_autologin)).setCheckable(true).isChecked = creds.autoLogin
        menu.add(0, R.string.opt_biometric, 0, L.t(R.string.opt_biometric)).setCheckable(true).isChecked = creds.biometric
        menu.add(0, R.string.opt_boot_autostart, 0, L.t(R.string.opt_boot_autostart)).setCheckable(true).isChecked = creds.bootAutostart
    }

    fun onMenu(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.auth_login_title -> show()
            R.string.auth_logout_title -> creds.clear()
            R.string.opt_autologin -> creds.autoLogin = flip(item)
            R.string.opt_biometric -> creds.biometric = flip(item)
            R.string.opt_boot_autostart -> creds.bootAutostart = flip(item)
            else -> return false
        }
        return true
    }

    private fun flip(item: MenuItem): Boolean { item.isChecked = !item.isChecked; return item.isChecked }
}
