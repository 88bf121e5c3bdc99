package il.lansafen.kesher

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nearby WiFi access points and cell towers as JSON for location fixes.
 * Access points whose SSID ends in `_nomap` are never included.
 */
object Cells {
    /** marker for an unknown cell identity field */
    private const val UNK = Int.MAX_VALUE

    /** nearby wifi access points for offline fixes (bssid + signal); _nomap SSIDs skipped */
    @SuppressLint("MissingPermission")
    fun wifi(ctx: Context): JSONArray {
        val arr = JSONArray()
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return arr
        // A null list or a failed read, such as a missing grant, yields an empty array.
        val results = runCatching { wm.scanResults }.getOrNull() ?: return arr
        // ScanResult.timestamp is microseconds since boot, so the millisecond clock is scaled to
        // match.
        val nowUs = SystemClock.elapsedRealtime() * 1000L
        for (r in results) {
            val bssid = r.BSSID ?: continue
            if ((r.SSID ?: "").endsWith("_nomap")) continue  // opt-out convention for access points
            // age_ms: how old this result is, kept only when within 10 minutes.
            val o = JSONObject().put("mac", bssid).put("signal", r.level)
            // Frequency is sent only when positive.
            if (r.frequency > 0) o.put("freq", r.frequency)
            // Example: now 5,000,000 µs, stamp 2,000,000 µs gives an age of 3000 ms.
            val ageMs = (nowUs - r.timestamp) / 1000L
            // A negative age (stamp ahead of the clock) or one over 10 minutes leaves age_ms out.
            if (ageMs in 0..600_000L) o.put("age_ms", ageMs)
            arr.put(o)
        }
        return arr
    }

    /** cell observations from the current telephony info */
    @SuppressLint("MissingPermission")  // a missing grant makes the read fail, which yields an empty array
    fun read(ctx: Context): JSONArray {
        val arr = JSONArray()
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return arr
        // A null list or a failed read yields an empty array.
        val cells = runCatching { tm.allCellInfo }.getOrNull() ?: return arr
        for (ci in cells) {
            // Other radio types map to null and are skipped.
            val o = when (ci) {
                is CellInfoLte -> ci.cellIdentity.let {
                    // LTE's tracking area code is sent under the lac key.
                    JSONObject().put("radio", "lte").put("mcc", it.mcc).put("mnc", it.mnc)
                        .put("lac", it.tac).put("cid", it.ci).put("signal", ci.cellSignalStrength.dbm)
                }
                is CellInfoGsm -> ci.cellIdentity.let {
                    JSONObject().put("radio", "gsm").put("mcc", it.mcc).put("mnc", it.mnc)
                        .put("lac", it.lac).put("cid", it.cid).put("signal", ci.cellSignalStrength.dbm)
                }
                is CellInfoWcdma -> ci.cellIdentity.let {
                    JSONObject().put("radio", "wcdma").put("mcc", it.mcc).put("mnc", it.mnc)
                        .put("lac", it.lac).put("cid", it.cid).put("signal", ci.cellSignalStrength.dbm)
                }
                else -> null
            }
            // Unknown mcc or cid is reported as Int.MAX_VALUE; such cells are dropped.
            if (o != null && o.optInt("mcc", UNK) != UNK
                && o.optInt("cid", UNK) != UNK) {
                // serving is true for the cell the device is registered on.
                o.put("serving", ci.isRegistered)
                arr.put(o)
            }
        }
        return arr
    }
}
