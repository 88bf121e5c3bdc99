package il.lansafen.kesher

internal class ResponderLogin(private val org: String, private val id: String, private val user: String, private val pass: String, private val activity: MainActivity) {
            fun execute() {
                // The base is resolved for org and id before the login call.
                Api.resolveBase(org, id)
                val err = Api.responderLogin(org, user, pass, id)
                activity.ui.post {
                    // A login that ends after the screen is gone leaves its stopped Net stopped.
                    if (activity.isDestroyed) return@post
                    // A null err means success; any other value is shown as the message.
                    if (err == null) {
                        activity.vLoginMsg?.setText(R.string.login_ok)
                        // Re-identify after login, then reconnect.
                        activity.net.stop(); activity.net.reidentify(); activity.net.start()
                    } else activity.vLoginMsg?.text = err
                }
            }
        }
