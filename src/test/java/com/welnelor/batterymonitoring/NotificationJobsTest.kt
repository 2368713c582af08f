package com.welnelor.batterymonitoring

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasTestTag
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings and the notification panel, as USER. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest : AppTest() {
    override val account = "user"

    override fun beforeLaunch() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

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
