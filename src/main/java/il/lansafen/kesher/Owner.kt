/*
 * When the app is Device Owner, apply() grants a fixed permission list and pins MainActivity as
 * the home activity, acting as the KesherDeviceAdmin component. Each grant and the home
 * registration run in their own runCatching, so one failure is logged and the rest still run.
 */
package il.lansafen.kesher

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

/**
 * Applies Device-Owner privileges at runtime: the app's runtime permissions
 * are pre-granted and the app becomes the persistent home screen.
 * A no-op if the app isn't Device Owner.
 */
object Owner {
    private const val TAG = "Owner"

    /**
     * Any exception from the lookup counts as not owner.
     */
    fun isOwner(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    fun apply(ctx: Context) {
        // Without owner status the policy calls below would throw, so none are attempted.
        if (!isOwner(ctx)) return
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(ctx, KesherDeviceAdmin::class.java)
        val perms = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.READ_PHONE_STATE)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        perms.forEach { perm ->
            runCatching { dpm.setPermissionGrantState(admin, ctx.packageName, perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) }
                .onFailure { Log.w(TAG, "grant $perm: $it") }
        }
        // Register as the persistent HOME activity.
        runCatching {
            // ACTION_MAIN with HOME and DEFAULT is the filter that the system's home intent
            // resolves against. The persistent preference makes MainActivity the home screen
            // without asking the user.
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, filter, ComponentName(ctx, MainActivity::class.java))
        }.onFailure { Log.w(TAG, "home: $it") }
        // Logged even when some grants or the home registration failed.
        Log.i(TAG, "device owner privileges applied")
    }
}
