package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasTestTag
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and the notification panel, as USER. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest : NotificationTest() {
    override val account = "user"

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
        assertEquals("Test notification", notifications().single().extras.getString("android.title"))
    }
}
