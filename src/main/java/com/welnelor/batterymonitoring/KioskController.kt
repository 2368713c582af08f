/*
 * Puts the device into a kiosk while the app is device owner, and takes it out again behind an
 * admin PIN. In the kiosk, lock task mode pins this app and the kiosk home activity is the home
 * screen. activate applies each step and sets the active flag last; unlock checks the PIN with a
 * rate limit, and finishUnlock undoes the steps. Shared preferences hold the active flag, PIN salt
 * and hash, managed PIN version and attempt counters. resume reapplies the kiosk and monitor
 * reports its state.
 */
package com.welnelor.batterymonitoring

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.welnelor.batterymonitoring.i18n.tr
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.delay

object KioskController {
    private const val PREFS = "battery_kiosk"
    private const val ACTIVE = "active"
    private const val HASH = "pin_hash"
    private const val SALT = "pin_salt"

    private fun policy(context: Context) =
        context.getSystemService(DevicePolicyManager::class.java)!!

    private fun admin(context: Context) =
        ComponentName(context, KioskAdminReceiver::class.java)

    /**
     * Built from KioskController's own package name, so the kiosk home activity is looked up in
     * that package.
     */
    private fun home(context: Context) =
        ComponentName(
            context,
            "${KioskController::class.java.`package`!!.name}.KioskHomeActivity"
        )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isOwner(context: Context): Boolean =
        policy(context).isDeviceOwnerApp(context.packageName)

    /**
     * Returns false once the app loses device ownership, even if the stored active flag is still
     * true.
     */
    fun isActive(context: Context): Boolean =
        isOwner(context) && prefs(context).getBoolean(ACTIVE, false)

    fun isLocked(context: Context): Boolean =
        isActive(context) &&
            context.getSystemService(ActivityManager::class.java)
                .lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED

    /**
     * nextInt gives 0 to 89,999,999, so the result spans 10,000,000 to 99,999,999 and always has
     * the eight digits that applyManagedPin requires.
     */
    fun newPin(): String = SecureRandom().nextInt(90_000_000).plus(10_000_000).toString()

    fun managedPinVersion(context: Context): Int = prefs(context).getInt("managed_pin_version", 0)

    /**
     * PBKDF2-HMAC-SHA256 with 210,000 iterations and a 256-bit key, returned as 64 hex characters.
     * The salt's UTF-8 text serves as the salt bytes, and the password copy is cleared even when
     * key generation throws.
     */
    private fun pinDigest(salt: String, pin: String): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt.toByteArray(Charsets.UTF_8), 210_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded.joinToString("") { "%02x".format(it) }
        } finally { spec.clearPassword() }
    }

    fun applyManagedPin(context: Context, pin: String, version: Int) {
        // The version must rise. With a stored version of 3, versions 2 and 3 throw and 4 is
        // accepted; the stored default is 0, so the first accepted version is at least 1.
        require(Regex("[0-9]{8}").matches(pin) && version > managedPinVersion(context))
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val hash = pinDigest(salt, pin)
        // commit writes synchronously and check throws if it fails. Storing the version keeps
        // activate from replacing this PIN with the one typed at activation.
        check(prefs(context).edit().putString(SALT, salt).putString(HASH, hash).putString("pin_algorithm", "").putInt("managed_pin_version", version).commit())
    }

    private fun digest(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$salt:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Enables the kiosk home activity and makes it this package's only persistent HOME handler;
     * clearing first lets resume call this again and again.
     */
    private fun configureHome(context: Context) {
        context.packageManager.setComponentEnabledSetting(
            home(context),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }

        policy(context).apply {
            clearPackagePersistentPreferredActivities(
                admin(context),
                context.packageName
            )
            addPersistentPreferredActivity(admin(context), filter, home(context))
        }
    }

    /**
     * Failures come back as a failed Result. The PIN's format is always checked, but the PIN is
     * stored only when no managed PIN version exists.
     */
    fun activate(activity: Activity, pin: String): Result<Unit> = runCatching {
        check(isOwner(activity)) { tr("This app is not the device owner.", "") }

        require(pin.length >= 6 && pin.all(Char::isDigit)) { tr("The admin PIN must contain at least 6 digits.", "") }

        val dpm = policy(activity)
        dpm.setLockTaskPackages(
            admin(activity),
            arrayOf(activity.packageName, "com.google.android.gms")
        )
        // On releases before API 28 the lock task features are not set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dpm.setLockTaskFeatures(
                admin(activity),
                DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                    DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
            )
        }

        configureHome(activity)
        // Lock task starts before the active flag is written, so if it throws the device is never
        // recorded as active.
        activity.startLockTask()

        // Without a managed PIN, the PIN entered here becomes the admin PIN.
        if (managedPinVersion(activity) == 0) {
            val salt = SecureRandom().nextLong().toULong().toString(16)
            val adopted = prefs(activity).edit()
                .putString(SALT, salt)
                .putString(HASH, pinDigest(salt, pin))
                .putString("pin_algorithm", "")
                .commit()
            check(adopted)
        }

        // Written last, so isActive turns true only after every earlier step succeeded.
        val committed = prefs(activity).edit()
            .putBoolean(ACTIVE, true)
            .commit()
        check(committed)

        MobileDevice.event(activity, "kiosk_enabled")
    }

    /**
     * Checks the block window and the PIN hash, then hands off to finishUnlock, which resets the
     * attempt counter.
     */
    fun unlock(activity: Activity, pin: String): Result<Unit> = runCatching {
        check(isActive(activity)) { tr("This device is not in Kiosk mode.", "") }

        val prefs = prefs(activity)
        val expected = prefs.getString(HASH, null)
            ?: error(tr("No admin PIN is configured.", ""))

        val now = System.currentTimeMillis()
        check(prefs.getLong("pin_blocked_until", 0) <= now) {
            tr("Too many PIN attempts. Wait 1 minute.", "\u0e25\u0e2d\u0e07\u0e23\u0e2b\u0e31\u0e2a\u0e2b\u0e25\u0e32\u0e22\u0e04\u0e23\u0e31\u0e49\u0e07\u0e40\u0e01\u0e34\u0e19\u0e44\u0e1b \u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d 1 \u0e19\u0e32\u0e17\u0e35")
        }

        val salt = prefs.getString(SALT, "").orEmpty()
        // Any other recorded algorithm falls back to the salted SHA-256 digest.
        val actual = if (prefs.getString("pin_algorithm", "") == "") pinDigest(salt, pin) else digest(salt, pin)
        // isEqual takes the same time wherever the two hex strings first differ.
        if (!MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())) {
            // The fifth wrong PIN blocks unlocking for a minute and resets the counter.
            val attempts = prefs.getInt("pin_attempts", 0) + 1
            // Example: with 4 stored attempts, a wrong PIN makes 5, stores 0 and blocks until now
            // plus 60,000 ms; with 2 stored, it stores 3 and a block time of 0.
            prefs.edit().putInt("pin_attempts", if (attempts >= 5) 0 else attempts).putLong("pin_blocked_until", if (attempts >= 5) now + 60_000 else 0).commit()
            error(tr("Incorrect admin PIN.", ""))
        }

        finishUnlock(activity).getOrThrow()
    }

    /**
     * Undoes activation without a PIN check. The flag and counters are cleared last, so a failure
     * midway leaves the device marked active for resume to reapply.
     */
    internal fun finishUnlock(activity: Activity): Result<Unit> = runCatching {
        check(isActive(activity)) { tr("This device is not in Kiosk mode.", "") }

        val prefs = prefs(activity)
        if (activity.getSystemService(ActivityManager::class.java).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE
        ) {
            activity.stopLockTask()
        }

        policy(activity).apply {
            setLockTaskPackages(admin(activity), emptyArray())
            clearPackagePersistentPreferredActivities(
                admin(activity),
                activity.packageName
            )
        }

        activity.packageManager.setComponentEnabledSetting(
            home(activity),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

        val committed = prefs.edit()
            .putBoolean(ACTIVE, false)
            .putInt("pin_attempts", 0)
            .putLong("pin_blocked_until", 0)
            .commit()
        check(committed)

        MobileDevice.event(activity, "kiosk_unlocked")
    }

    /** Reports the kiosk state until cancelled. */
    suspend fun monitor(activity: Activity, onChange: (Boolean) -> Unit) {
        // Calls onChange every second even when the state is unchanged; cancellation ends the loop
        // at delay.
        while (true) {
            onChange(isActive(activity))
            delay(1_000)
        }
    }

    /**
     * While the kiosk is active, reapplies the home preference and restarts lock task if it was
     * left; does nothing when the kiosk is inactive.
     */
    fun resume(activity: Activity) {
        if (isActive(activity)) {
            configureHome(activity)

            if (activity.getSystemService(ActivityManager::class.java)
                    .lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE
            ) {
                activity.startLockTask()
            }
        }
    }
}
