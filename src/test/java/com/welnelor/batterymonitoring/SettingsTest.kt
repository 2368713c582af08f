/*
 * Signs in as the USER account and walks the settings screen: account, role, shop, kiosk and
 * connection state, a test notification, the alert limits, a failing update check and the notice
 * of a completed update. beforeLaunch records version 19 as requested and observes it before the
 * activity starts, so the update notice is already due when settings open.
 */
package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.welnelor.batterymonitoring.updates.InstalledVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings, the notification panel and the notice of a completed update, as USER. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : NotificationTest() {
    override val account = "user"

    /** This version starts after the installer, as requested from the one before it. */
    override fun beforeLaunch() {
        super.beforeLaunch()
        InstalledVersion.requested(app, 19)
        InstalledVersion.observe(app)
    }

    @Test
    fun settingsShowTheDeviceAndTheAccountAndSendATestNotification() {
        waitText("user · USER · ALG2")
        menu(hasTestTag("openSettings"))
        waitText("Current user: user")
        waitText("Role: USER • Shop: ALG2")
        waitText("Kiosk status: Not locked")
        waitText("Ordinary phone")
        waitText("Not connected")
        node("Test").tap()
        waitText("Test notification sent")
        // single() fails if any other notification was posted, so the test notification must be
        // the only one.
        assertEquals("Test notification", notifications().single().extras.getString("android.title"))
        node("Show alert limits").tap()
        waitText("SOC Low <")
        // The update server is down here: the check says so.
        compose.onNode(hasText("Check")).tap()
        waitText("Could not check for updates. Please retry.")
        // The notice of the completed update shows until dismissed.
        node("Updated to 0.10.1").tap()
        settle { !shows("Updated to 0.10.1") }
        assertFalse(InstalledVersion.confirmed(app))
    }
}
