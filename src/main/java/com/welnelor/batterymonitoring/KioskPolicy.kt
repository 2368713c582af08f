/*
 * Keeps a kiosk policy JSON in private preferences and derives from it whether the phone is
 * controlled, in a timed maintenance window, or strict. receive stores each new policy and, when
 * group or revision changes, records a maintenance deadline on the elapsed-realtime clock together
 * with the current boot count. applyPolicy then sets FLAG_SECURE on the last resumed activity and,
 * for a device owner only, applies or rolls back user restrictions, screen-capture blocking and
 * lock-task settings, saving originals in the same preferences. report builds a status JSON of
 * which controls are actually in effect, plus integrity hints. onResume must be called so the
 * window flag and the secure_window field follow the foreground activity.
 */
package com.welnelor.batterymonitoring

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.updates.InstalledVersion
import java.lang.ref.WeakReference
import java.security.MessageDigest

/** นโยบาย kiosk ที่เก็บไว้ในเครื่อง: โหมด strict, ช่วงบำรุงรักษาตาม boot และเวลาที่กำหนด และรายงานสถานะการควบคุม */
object KioskPolicy {
    /**
     * Weak so a destroyed activity can be collected; receive applies policy to whichever activity
     * last resumed, or to none.
     */
    private var foreground = WeakReference<Activity?>(null)
    /**
     * Added in strict mode; report's restrictions_applied needs every one of these set.
     */
    private val restrictions = listOf(
        UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_USB_FILE_TRANSFER,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, UserManager.DISALLOW_UNINSTALL_APPS,
        UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_USER_SWITCH,
        UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_MODIFY_ACCOUNTS, UserManager.DISALLOW_CONFIG_VPN,
        UserManager.DISALLOW_CONFIG_DATE_TIME, UserManager.DISALLOW_CONFIG_TETHERING,
        UserManager.DISALLOW_BLUETOOTH_SHARING, UserManager.DISALLOW_CREATE_WINDOWS,
        UserManager.DISALLOW_CONFIG_WIFI, UserManager.DISALLOW_OUTGOING_CALLS
    )

    private fun prefs(c: Context) = c.getSharedPreferences("plg_policy", Context.MODE_PRIVATE)
    private fun dpm(c: Context) = c.getSystemService(DevicePolicyManager::class.java)
    private fun admin(c: Context) = ComponentName(c, KioskAdminReceiver::class.java)
    /**
     * A missing or malformed stored policy, or one that is not a JSON object, becomes an empty
     * object, so every getter falls back to uncontrolled defaults.
     */
    private fun policy(c: Context) = runCatching {
        JsonParser.parseString(prefs(c).getString("policy", "{}")).asJsonObject
    }.getOrDefault(JsonObject())
    /**
     * Absent keys and JSON null both give an empty string.
     */
    private fun text(obj: JsonObject, key: String) = obj.get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    /**
     * Only the exact group "kiosk" counts as controlled.
     */
    fun controlled(c: Context) = text(policy(c), "group") == "kiosk"
    /**
     * An absent revision reads as 0.
     */
    fun revision(c: Context) = policy(c).get("revision")?.asInt ?: 0
    fun maintenance(c: Context): Boolean {
        val p = prefs(c)
        // elapsedRealtime restarts at each boot, so the boot count must also match. The defaults
        // differ (-1 stored, -2 live), so a window never recorded never matches. Example: 600
        // seconds received at 50,000 ms gives a deadline of 650,000 ms, which ends on that clock
        // or at the next reboot.
        return controlled(c) && text(policy(c), "mode") == "maintenance" &&
            p.getInt("boot", -1) == Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -2) &&
            p.getLong("maintenance_deadline", 0) > SystemClock.elapsedRealtime()
    }
    fun strict(c: Context) = controlled(c) && !maintenance(c)

    fun description(c: Context): String {
        // Synced only if lastSync parses as an ISO instant between 0 and 120 seconds in the past;
        // future times and parse failures count as not synced.
        val synced = runCatching {
            java.time.Duration.between(
                java.time.Instant.parse(MobileDevice.lastSync(c)), java.time.Instant.now()
            ).seconds in 0..120
        }.getOrDefault(false)
        // Maintenance is checked before readiness, so a ready policy still shows the paused text
        // during a window.
        return when {
            !controlled(c) -> tr("Ordinary phone", "เครื่องทั่วไป")
            maintenance(c) -> tr("PLG maintenance · Scan paused", "บำรุงรักษาโดย PLG · พักการ Scan")
            synced && policy(c).get("ready")?.asBoolean == true -> tr(
                "PLG Kiosk · last report accepted", "PLG Kiosk · รายงานล่าสุดผ่าน"
            )
            else -> tr("PLG Kiosk · awaiting readiness / acceptance", "PLG Kiosk · รอตรวจความพร้อม")
        }
    }

    /** เก็บ policy ล่าสุดและเปิดช่วงบำรุงรักษาเมื่อ group หรือ revision เปลี่ยน */
    fun receive(c: Context, value: JsonObject): Boolean {
        val p = prefs(c)
        val oldPolicy = policy(c)
        // Revisions are compared as raw JSON elements; if both are absent, that counts as
        // unchanged.
        val changed = text(oldPolicy, "group") != text(value, "group") || oldPolicy.get("revision") != value.get("revision")
        val edit = p.edit().putString("policy", value.toString())
        if (changed) {
            // Clamped to 0..3600 seconds; when absent the deadline equals now, so no window opens.
            val seconds = value.get("maintenance_seconds")?.asLong?.coerceIn(0, 3_600) ?: 0
            edit.putLong("maintenance_deadline", SystemClock.elapsedRealtime() + seconds * 1000)
                .putInt("boot", Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -2))
        }
        // commit writes synchronously; check throws IllegalStateException on a failed write,
        // before anything is applied.
        check(edit.commit())
        // Applied even when unchanged; with no live activity only device-owner settings change.
        applyPolicy(c, foreground.get())
        return changed
    }

    fun onResume(a: Activity) {
        foreground = WeakReference(a)
        applyPolicy(a, a)
    }

    /** ใช้ข้อจำกัดของ device owner เมื่ออยู่ในโหมด strict และคืนค่าเดิมเมื่อออกจากโหมดนั้น */
    @Synchronized
    @Suppress("DEPRECATION")
    private fun applyPolicy(c: Context, a: Activity?) {
        val p = prefs(c)
        val manager = dpm(c)
        val who = admin(c)
        // Window flags must change on the UI thread; strict is re-read when the posted block runs.
        a?.runOnUiThread {
            if (strict(c)) a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            else a.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Non-owners get only the window flag; restriction bookkeeping and the failures entry stay
        // as they were.
        if (!KioskController.isOwner(c)) return
        // Holds only restrictions this code added, so rollback leaves restrictions set by others
        // in place.
        val changedRestrictions = p.getStringSet("changed_restrictions", emptySet()).orEmpty().toMutableSet()
        val failures = mutableListOf<String>()
        if (strict(c)) {
            // Saved only once, so applying strict again cannot overwrite the pre-kiosk value with
            // the kiosk one.
            if (!p.contains("original_capture")) p.edit().putBoolean("original_capture", manager.getScreenCaptureDisabled(who)).commit()
            runCatching { manager.setScreenCaptureDisabled(who, true) }.onFailure { failures += "capture" }
            restrictions.forEach { key ->
                runCatching {
                    if (!manager.getUserRestrictions(who).getBoolean(key)) {
                        changedRestrictions += key
                        // The set is persisted before the restriction is added, so an interruption
                        // afterwards still leaves it listed for rollback.
                        p.edit().putStringSet("changed_restrictions", changedRestrictions.toSet()).commit()
                        manager.addUserRestriction(who, key)
                    }
                }.onFailure { failures += key }
            }
            runCatching {
                // Originals saved once, like capture; features are stored as 0 below Android P.
                if (!p.contains("original_lock_packages")) p.edit()
                    .putStringSet("original_lock_packages", manager.getLockTaskPackages(who).toSet())
                    .putInt("original_lock_features", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.getLockTaskFeatures(who) else 0)
                    .commit()
                // Only this package may enter lock task, and features 0 hides all system UI
                // affordances.
                manager.setLockTaskPackages(who, arrayOf(c.packageName))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.setLockTaskFeatures(who, 0)
            }.onFailure { failures += "lockTask" }
        } else {
            // Iterates a copy because entries are removed; keys that fail to clear stay listed for
            // the next attempt.
            changedRestrictions.toList().forEach { key ->
                runCatching { manager.clearUserRestriction(who, key); changedRestrictions.remove(key) }.onFailure { failures += key }
            }
            if (p.contains("original_capture")) runCatching {
                manager.setScreenCaptureDisabled(who, p.getBoolean("original_capture", false))
                // Removing the key lets the next strict entry capture a fresh original.
                p.edit().remove("original_capture").commit()
            }.onFailure { failures += "capture" }
            if (p.contains("original_lock_packages")) runCatching {
                val original = p.getStringSet("original_lock_packages", emptySet()).orEmpty()
                // While KioskController reports locked, this package stays allowed so the current
                // lock is not broken.
                manager.setLockTaskPackages(who, (if (KioskController.isLocked(c)) original + c.packageName else original).toTypedArray())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.setLockTaskFeatures(who, p.getInt("original_lock_features", 0))
                p.edit().remove("original_lock_packages").remove("original_lock_features").commit()
            }.onFailure { failures += "lockTask" }
        }
        // An empty failures string means every step succeeded; report relies on that.
        p.edit().putStringSet("changed_restrictions", changedRestrictions.toSet()).putString("failures", failures.joinToString(",")).commit()
    }

    private fun wifiId(c: Context) = runCatching {
        // Any failure gives -1, which report treats as no managed Wi-Fi.
        c.applicationContext.getSystemService(android.net.wifi.WifiManager::class.java).connectionInfo.networkId
    }.getOrDefault(-1)

    private fun transport(c: Context, type: Int) = runCatching {
        val manager = c.getSystemService(ConnectivityManager::class.java)
        // True only when the active network has the given transport; no network or an error gives
        // false.
        manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(type) == true
    }.getOrDefault(false)

    /** true เมื่อเครื่องไม่มีระบบโทรศัพท์ หรือทุกช่องไม่มี SIM */
    private fun noSim(c: Context) = runCatching {
        if (!c.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return@runCatching true
        val manager = c.getSystemService(TelephonyManager::class.java)
        val slots = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.activeModemCount else manager.phoneCount
        // A telephony device reporting zero slots is not counted as SIM-free; exceptions also give
        // false.
        slots > 0 && (0 until slots).all { manager.getSimState(it) == TelephonyManager.SIM_STATE_ABSENT }
    }.getOrDefault(false)

    fun report(c: Context): JsonObject {
        val value = policy(c)
        val owner = KioskController.isOwner(c)
        val manager = dpm(c)
        val who = admin(c)
        val wifiAvailable = transport(c, NetworkCapabilities.TRANSPORT_WIFI)
        val vpnActive = transport(c, NetworkCapabilities.TRANSPORT_VPN)
        val wifi = wifiId(c)
        // Signer certificates are joined with the default ", " separator; an empty string on
        // failure.
        val signer = runCatching {
            c.packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.joinToString { it.toCharsString() }
        }.getOrNull().orEmpty()
        // The last field is the Wi-Fi network id for managed_wifi, otherwise the VPN package.
        val seed = "${Build.FINGERPRINT}|${InstalledVersion.CURRENT_VERSION}|$signer|${if (text(value, "network_method") == "managed_wifi") wifi else text(value, "vpn_package")}"
        // 64 lowercase hex chars that change whenever build, app version, signer or the network
        // identifier change.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()).joinToString("") { "%02x".format(it) }
        val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
        // Heuristic: a user build, no test-keys tag, and none of the listed su files present.
        val integrity = Build.TYPE == "user" && !Build.TAGS.contains("test-keys") && suPaths.none { java.io.File(it).exists() }
        return JsonObject().apply {
            addProperty("policy_revision", revision(c))
            addProperty("version_code", InstalledVersion.CURRENT_VERSION)
            addProperty("sdk", Build.VERSION.SDK_INT)
            // Any value not shaped like yyyy-mm-dd is reported as 1970-01-01.
            addProperty("security_patch", Build.VERSION.SECURITY_PATCH.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) } ?: "1970-01-01")
            addProperty("fingerprint", fingerprint)
            addProperty("owner", owner)
            addProperty("locked", KioskController.isLocked(c))
            // Non-owners report false without querying.
            addProperty("screen_capture_blocked", owner && reportChecked { manager.getScreenCaptureDisabled(who) })
            // and binds tighter than !=, so this masks the flags first; with no foreground
            // activity the flags are 0 and the result false.
            addProperty("secure_window", (foreground.get()?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE != 0)
            // Any throwable, including an API missing on older releases, becomes false through
            // reportChecked.
            addProperty("strict_lock_task", owner && reportChecked {
                manager.getLockTaskPackages(who).contentEquals(arrayOf(c.packageName)) &&
                    manager.getLockTaskFeatures(who) == 0
            })
            // Needs strict mode, ownership, every listed restriction set, and no failures from the
            // last apply.
            addProperty("restrictions_applied", strict(c) && owner && reportChecked {
                restrictions.all { manager.getUserRestrictions(who).getBoolean(it) }
            } && prefs(c).getString("failures", "").isNullOrEmpty())
            addProperty("pin_managed", KioskController.managedPinVersion(c) > 0)
            addProperty("not_debuggable", c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0)
            addProperty("integrity_plausible", integrity)
            // False outside strict mode; wifi_only also needs an active Wi-Fi transport and no
            // SIM.
            addProperty("voice_control", strict(c) && when (text(value, "voice_method")) {
                "wifi_only" -> wifiAvailable && noSim(c)
                "carrier_blocked" -> text(value, "voice_method") == "carrier_blocked"
                else -> false
            })
            // True whenever not strict. managed_wifi needs Wi-Fi transport and a non-negative
            // network id; any other method needs ownership, an active VPN, the always-on package
            // equal to vpn_package, and lockdown enabled.
            addProperty("network_control", !strict(c) || when (text(value, "network_method")) {
                "managed_wifi" -> wifiAvailable && wifi >= 0
                else -> owner && vpnActive && reportChecked {
                    manager.getAlwaysOnVpnPackage(who) == text(value, "vpn_package") &&
                        manager.isAlwaysOnVpnLockdownEnabled(who)
                }
            })
        }
    }

    /**
     * runCatching catches any throwable, so every failed query reports false.
     */
    private fun reportChecked(block: () -> Boolean) = runCatching(block).getOrDefault(false)
}
