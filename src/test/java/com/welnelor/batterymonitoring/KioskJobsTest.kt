package com.welnelor.batterymonitoring

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private fun provisionOwner() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
}

/** A device-owner phone: kiosk set-up, activation, and the owner's unlock. */
@RunWith(RobolectricTestRunner::class)
class KioskJobsTest : AppTest() {
    override fun beforeLaunch() = provisionOwner()

    private fun pin(value: String) {
        tag("kioskPin").performTextClearance()
        tag("kioskPin").performTextInput(value)
    }

    @Test
    fun ownerActivatesKioskAndUnlocksWithThePin() {
        waitText("Kiosk set-up")
        waitText("Suggested admin PIN")
        pin("123")
        tag("activateKiosk").tap()
        waitText("at least 6 digits")
        pin("24681357")
        tag("activateKiosk").tap()
        waitText("Sign in")
        assertTrue(KioskController.isActive(app))
        val home = ComponentName(app, "com.welnelor.batterymonitoring.KioskHomeActivity")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        // The owner's two taps on the logo open the PIN unlock.
        repeat(2) { compose.onAllNodes(hasContentDescription("Battery Monitoring")).onFirst().tap() }
        waitText("Unlock kiosk")
        pin("11111111")
        tag("unlockKiosk").tap()
        waitText("Incorrect admin PIN.")
        pin("24681357")
        tag("unlockKiosk").tap()
        waitText("Sign in")
        assertFalse(KioskController.isActive(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
    }
}

/** The kiosk rules: PIN format and attempts, managed PIN versions, server unlock codes, the policy. */
@RunWith(RobolectricTestRunner::class)
class KioskRulesTest {
    @Test
    fun pinRulesAndManagedPins() {
        provisionOwner()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(KioskController.activate(activity, "12a456").isFailure)
        assertTrue(KioskController.activate(activity, "24681357").isSuccess)
        // Five wrong PINs block unlocking, even with the right one.
        repeat(5) { assertTrue(KioskController.unlock(activity, "00000000").isFailure) }
        assertTrue(KioskController.unlock(activity, "24681357").exceptionOrNull()!!.message!!.contains("Wait 1 minute"))
        activity.getSharedPreferences("battery_kiosk", 0).edit().putLong("pin_blocked_until", 0).commit()
        // A managed PIN replaces the admin PIN; an older or equal version is refused.
        KioskController.applyManagedPin(activity, "13572468", 2)
        assertTrue(runCatching { KioskController.applyManagedPin(activity, "11112222", 2) }.isFailure)
        assertTrue(KioskController.unlock(activity, "24681357").isFailure)
        assertTrue(KioskController.unlock(activity, "13572468").isSuccess)
        assertEquals(2, KioskController.managedPinVersion(activity))
    }

    @Test
    fun policyIsStoredWithItsMaintenanceWindow() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Ordinary phone", KioskPolicy.description(app))
        val policy = JsonObject().apply { addProperty("group", "kiosk"); addProperty("revision", 3); addProperty("mode", "maintenance"); addProperty("maintenance_seconds", 600) }
        assertTrue(KioskPolicy.receive(app, policy))
        assertTrue(KioskPolicy.maintenance(app))
        assertFalse(KioskPolicy.strict(app))
        assertEquals(3, KioskPolicy.report(app).get("policy_revision").asInt)
        // The same revision again changes nothing; a new one without a window ends maintenance.
        assertFalse(KioskPolicy.receive(app, policy))
        policy.addProperty("revision", 4); policy.remove("maintenance_seconds")
        assertTrue(KioskPolicy.receive(app, policy))
        assertTrue(KioskPolicy.strict(app))
    }
}
