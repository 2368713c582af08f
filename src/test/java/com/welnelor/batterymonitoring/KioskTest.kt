/*
 * Tests kiosk mode when the app is the device owner. provisionOwner registers KioskAdminReceiver
 * as owner through the DevicePolicyManager shadow. KioskTest runs it in beforeLaunch, so the
 * activity opens on kiosk set-up, and its helpers enter a PIN, activate the kiosk and open the
 * unlock screen. KioskActivationTest and KioskManagedTest work through the UI, the latter with a
 * StubServer device report that carries a managed PIN and a strict policy. KioskRulesTest calls
 * KioskController and KioskPolicy directly, without the compose rule.
 */
package com.welnelor.batterymonitoring

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import com.welnelor.batterymonitoring.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Must run before the activity exists, from beforeLaunch or at the start of a test, so that the
 * first start already sees the owner.
 */
internal fun provisionOwner() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
}

/** A device-owner phone at kiosk set-up. */
abstract class KioskTest : AppTest() {
    override fun beforeLaunch() = provisionOwner()

    /**
     * Replaces the field's text, so a retry does not append to the previous PIN.
     */
    fun pin(value: String) = replaceText("kioskPin", value)

    /**
     * Waits for the set-up screen first so the PIN field exists; Sign in shows only after
     * activation succeeds.
     */
    fun activate(value: String) {
        waitText("Kiosk set-up")
        pin(value)
        tag("activateKiosk").tap()
        waitText("Sign in")
    }

    /** The owner's two taps on the logo open the PIN unlock. */
    fun openUnlock() {
        // Each tap scrolls and waits for idle, so the two taps arrive as separate clicks.
        repeat(2) { compose.onAllNodes(hasContentDescription("Battery Monitoring")).onFirst().tap() }
        waitText("Unlock kiosk")
    }
}

/** Kiosk activation, resume, and the owner's unlock. */
@RunWith(RobolectricTestRunner::class)
class KioskActivationTest : KioskTest() {

    @Test
    fun ownerActivatesKioskAndUnlocksWithThePin() {
        waitText("Kiosk set-up")
        waitText("Suggested admin PIN")
        // "123" is refused for its length, and the screen stays on set-up.
        pin("123")
        tag("activateKiosk").tap()
        waitText("at least 6 digits")
        activate("24681357")
        assertTrue(KioskController.isActive(app))
        // Found by class name; activation enables it and unlock disables it, as the assertions
        // check.
        val home = ComponentName(app, "com.welnelor.batterymonitoring.KioskHomeActivity")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        // The task leaves lock task mode; the activity's resume re-enters it.
        val tasks = app.getSystemService(ActivityManager::class.java)
        // Puts the task out of lock task mode without going through the app.
        shadowOf(tasks).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        // Dropping to STARTED and back to RESUMED makes the activity run its resume again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, tasks.lockTaskModeState)
        openUnlock()
        // A wrong PIN leaves the kiosk active; only the activation PIN then returns to Sign in.
        pin("11111111")
        tag("unlockKiosk").tap()
        waitText("Incorrect admin PIN.")
        pin("24681357")
        tag("unlockKiosk").tap()
        waitText("Sign in")
        assertFalse(KioskController.isActive(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
    }

    @Test
    fun unlockCodeFromTheServerUnlocks() {
        activate("24681357")
        openUnlock()
        // The unlockCode button checks the field as a server unlock code rather than the admin
        // PIN; this first value is refused for the device.
        pin("12345678")
        tag("unlockCode").tap()
        waitText("This unlock code is not valid for this device.")
        pin("73519026")
        tag("unlockCode").tap()
        waitText("Sign in")
        assertFalse(KioskController.isActive(app))
    }
}

/** An administrator set a managed PIN and a strict kiosk policy; the device report brings both. */
@RunWith(RobolectricTestRunner::class)
class KioskManagedTest : KioskTest() {
    override fun beforeLaunch() {
        super.beforeLaunch()
        // Set before launch, so the device report StubServer gives at start already carries
        // managed PIN version 2 and policy revision 5.
        System.setProperty(StubServer.DEVICE, """{"managed_pin": {"version": 2, "pin": "13572468"},
            "policy": {"group": "kiosk", "revision": 5, "mode": "strict"}}""")
    }

    @Test
    fun managedPinAndPolicyArriveWithTheDeviceReport() {
        waitText("Kiosk set-up")
        // Polled because both values are stored only once the report has been handled after
        // launch.
        settle { KioskController.managedPinVersion(app) == 2 && KioskPolicy.revision(app) == 5 }
        val admin = ComponentName(app, KioskAdminReceiver::class.java)
        // Strict mode: only this app may run in lock task, and the screen is kept from captures.
        assertEquals(listOf(app.packageName), app.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(admin).toList())
        // Polled rather than asserted, since the window flag is set only after the policy arrives.
        settle { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        // The PIN entered at activation does not replace the managed one.
        activate("24681357")
        openUnlock()
        pin("24681357")
        tag("unlockKiosk").tap()
        waitText("Incorrect admin PIN.")
        pin("13572468")
        tag("unlockKiosk").tap()
        waitText("Sign in")
        assertFalse(KioskController.isActive(app))
    }
}

/** The kiosk rules: PIN format and attempts, managed PIN versions, server unlock codes, the policy. */
@RunWith(RobolectricTestRunner::class)
class KioskRulesTest {
    @Test
    fun pinRulesAndManagedPins() {
        provisionOwner()
        // setup() creates, starts and resumes the activity before KioskController is called.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A PIN containing a letter fails validation.
        assertTrue(KioskController.activate(activity, "12a456").isFailure)
        assertTrue(KioskController.activate(activity, "24681357").isSuccess)
        // Five wrong PINs block unlocking, even with the right one.
        repeat(5) { assertTrue(KioskController.unlock(activity, "00000000").isFailure) }
        assertTrue(KioskController.unlock(activity, "24681357").exceptionOrNull()!!.message!!.contains("Wait 1 minute"))
        // Writing 0 to pin_blocked_until in "battery_kiosk" lifts the block; commit() writes at
        // once, before the next unlock reads it.
        activity.getSharedPreferences("battery_kiosk", 0).edit().putLong("pin_blocked_until", 0).commit()
        // A managed PIN replaces the admin PIN; an older or equal version is refused.
        KioskController.applyManagedPin(activity, "13572468", 2)
        // Version 2 again is refused by throwing, and the PIN stays 13572468.
        assertTrue(runCatching { KioskController.applyManagedPin(activity, "11112222", 2) }.isFailure)
        assertTrue(KioskController.unlock(activity, "24681357").isFailure)
        assertTrue(KioskController.unlock(activity, "13572468").isSuccess)
        assertEquals(2, KioskController.managedPinVersion(activity))
    }

    @Test
    fun policyIsStoredWithItsMaintenanceWindow() {
        val app = RuntimeEnvironment.getApplication()
        // Before any policy has been received, the description is "Ordinary phone".
        assertEquals("Ordinary phone", KioskPolicy.description(app))
        // Revision 3 in maintenance mode with a 600 s window.
        val policy = JsonObject().apply { addProperty("group", "kiosk"); addProperty("revision", 3); addProperty("mode", "maintenance"); addProperty("maintenance_seconds", 600) }
        assertTrue(KioskPolicy.receive(app, policy))
        assertTrue(KioskPolicy.maintenance(app))
        assertFalse(KioskPolicy.strict(app))
        // report exposes the stored revision under policy_revision.
        assertEquals(3, KioskPolicy.report(app).get("policy_revision").asInt)
        // The same revision again changes nothing; a new one without a window ends maintenance.
        assertFalse(KioskPolicy.receive(app, policy))
        // The same object is reused: mode still says "maintenance", yet revision 4 without
        // maintenance_seconds makes strict true.
        policy.addProperty("revision", 4); policy.remove("maintenance_seconds")
        assertTrue(KioskPolicy.receive(app, policy))
        assertTrue(KioskPolicy.strict(app))
    }
}
