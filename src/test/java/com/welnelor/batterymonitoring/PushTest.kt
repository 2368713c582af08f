/*
 * Tests notifications as the device delivers them. Pushes go straight to
 * BatteryPushService.onMessageReceived, and WorkManager workers deliver and acknowledge them.
 * Notifications are read back from the NotificationManager shadow, and taps reach MainActivity
 * through StubDevice.open. NotificationTest grants POST_NOTIFICATIONS before launch, reads the
 * server list through LiveRepository and counts finished works by the worker's class-name tag. The
 * subclasses cover recipients and kinds, the alert feed, token registration and a refused
 * permission.
 */
package com.welnelor.batterymonitoring

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.welnelor.batterymonitoring.alerts.BatteryPushService
import com.welnelor.batterymonitoring.alerts.NotificationAcknowledgementWorker
import com.welnelor.batterymonitoring.alerts.NotificationDeliveryWorker
import com.welnelor.batterymonitoring.alerts.PushRegistration
import com.welnelor.batterymonitoring.data.LiveRepository
import com.welnelor.batterymonitoring.stubs.StubDevice
import com.welnelor.batterymonitoring.ui.LiveViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Notifications as the device delivers them: the push service, the posted list, a tap on one. */
abstract class NotificationTest : AppTest() {
    /**
     * Granted before launch so pushes may post at once; NotificationPermissionTest extends AppTest
     * instead, so the app still asks.
     */
    override fun beforeLaunch() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Every notification the app has posted, as recorded by the shadow.
     */
    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The server's notification list for the signed-in account. */
    fun serverNotifications() = runBlocking { LiveRepository(BetaServer.url(app), app).notifications() }

    /**
     * Builds a new service instance on each call and runs its onCreate.
     */
    fun pushService(): BatteryPushService = Robolectric.buildService(BatteryPushService::class.java).create().get()

    /**
     * Puts each pair into a Bundle as a string and wraps it as a RemoteMessage's data.
     */
    fun push(vararg values: Pair<String, String>) =
        pushService().onMessageReceived(RemoteMessage(Bundle().apply { values.forEach { (k, v) -> putString(k, v) } }))

    /** How many background works of [worker] finished, once none is waiting. */
    fun finished(worker: Class<*>): Int? = WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get()
        .takeIf { all -> all.all { it.state.isFinished } }?.count { it.state == WorkInfo.State.SUCCEEDED }

    fun open(notification: Notification) = StubDevice.open(compose.activityRule.scenario, notification)

    fun open(intent: Intent) = StubDevice.open(compose.activityRule.scenario, intent)
}

/** A pushed battery alert as GW (shop GW1): shown to its recipient only, acknowledged, opened. */
@RunWith(RobolectricTestRunner::class)
class PushTest : NotificationTest() {
    /**
     * gw belongs to shop GW1, as the identity line below shows.
     */
    override val account = "gw"

    @Test
    fun pushedAlertReachesItsRecipientAndOpensTheBattery() {
        waitText("gw · GW · GW1")
        // Takes the first two items of the server list; the second is pushed as if addressed to
        // admin.
        val (item, other) = serverNotifications()
        // Another account's push and a source alert for a non-admin show nothing.
        push("notification_id" to "${other.id}", "recipient" to "admin", "kind" to "battery")
        push("group_event_id" to "9001", "recipient" to "gw", "kind" to "source")
        push("notification_id" to "${item.id}", "recipient" to "gw", "kind" to "battery")
        // Three pushes make three delivery works, but only the gw battery push leads to an
        // acknowledgement; finished is null while any work waits, so settle keeps polling.
        settle { finished(NotificationDeliveryWorker::class.java) == 3 && finished(NotificationAcknowledgementWorker::class.java) == 1 }
        // single() fails if either of the other pushes posted something.
        val shown = notifications().single()
        assertEquals(item.title, shown.extras.getString(Notification.EXTRA_TITLE))
        open(shown)
        waitFor(hasTestTag("detailPage"))
        waitText(item.battery)
        // Opening the notification queues a second acknowledgement work.
        settle { finished(NotificationAcknowledgementWorker::class.java) == 2 }
        // A battery outside the account's scope, and another account's notification.
        open(Intent(app, MainActivity::class.java).putExtra("notification_id", 1L).putExtra("battery", "R-15479").putExtra("recipient", "gw"))
        waitText("This battery is no longer accessible.")
        open(Intent(app, MainActivity::class.java).putExtra("notification_id", 1L).putExtra("battery", item.battery).putExtra("recipient", "user"))
        waitText("This notification belongs to another account.")
    }

    @Test
    fun feedRaisesNewItemsOnlyAfterTheFirstPoll() {
        waitText("gw · GW · GW1")
        val state = app.getSharedPreferences("battery_alert_state", 0)
        // The key holds the account and shop in lower case; once it exists the first poll has run,
        // and it raised nothing.
        settle { state.contains("last_alert_notification_gw_gw1") }
        assertTrue(notifications().isEmpty())
        // A poll with one item newer than the last one seen raises it alone.
        val items = serverNotifications().sortedByDescending { it.id }
        // Storing the second-newest id makes only the newest item new; e.g. ids 5 and 4 with 4
        // stored raises only 5.
        state.edit().putLong("last_alert_notification_gw_gw1", items[1].id).commit()
        // Runs a poll now instead of waiting for the next one.
        viewModel<LiveViewModel>().foregroundRefresh()
        settle { notifications().isNotEmpty() }
        assertEquals(listOf(items[0].title), notifications().map { it.extras.getString(Notification.EXTRA_TITLE) })
        // The stored last-seen id moves up to the newest item.
        assertEquals(items[0].id, state.getLong("last_alert_notification_gw_gw1", 0))
    }
}

/** A source alert pushed to an ADMIN while the server still reports it. */
@RunWith(RobolectricTestRunner::class)
class SourcePushTest : NotificationTest() {
    override val account = "admin"

    @Test
    fun currentSourceAlertIsShownToAdmins() {
        waitText("admin · ADMIN")
        // Both pushes are source alerts for admin, but only 9001 is posted, as single() below
        // checks.
        push("group_event_id" to "9000", "recipient" to "admin", "kind" to "source", "title" to "Old", "body" to "-")
        push("group_event_id" to "9001", "recipient" to "admin", "kind" to "source", "title" to "Source data delayed", "body" to "GW1")
        settle { finished(NotificationDeliveryWorker::class.java) == 2 }
        val shown = notifications().single()
        assertEquals("Source data delayed", shown.extras.getString(Notification.EXTRA_TITLE))
        open(shown)
        waitText("Source data status notification")
    }
}

/** Push registration: the token the push service hands over is registered, and dropped on log out. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest : NotificationTest() {
    override val account = "user"

    override fun beforeLaunch() {
        super.beforeLaunch()
        // The token is handed over before launch, so the app holds it when the session is
        // restored.
        pushService().onNewToken("token-user")
    }

    @Test
    fun tokenIsRegisteredAfterSignInAndDroppedOnLogOut() {
        waitText("user · USER · ALG2")
        menu(hasTestTag("openSettings"))
        waitFor(hasText("On"))
        // Becomes true once the token is registered for the signed-in account.
        assertTrue(PushRegistration.configured)
        menu(hasText("Log out"))
        waitText("Sign in")
        // Logging out clears the registration.
        assertFalse(PushRegistration.configured)
    }
}

/** The permission asked on first resume; once refused, Enable leads to the notification settings. */
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest : AppTest() {
    override val account = "user"

    @Test
    fun refusedPermissionLeadsToTheSettings() {
        // The permission request is the first activity started for a result after launch.
        val request = startedForResult()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // The user refuses; Android then reports notifications as off for the app.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Delivers a denial for POST_NOTIFICATIONS to the activity as the result of that request.
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        waitText("user · USER · ALG2")
        menu(hasTestTag("openSettings"))
        waitFor(hasText("Off"))
        compose.onNode(hasText("Enable")).tap()
        // Enable opens the app's notification settings rather than asking again.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }
}
