/*
 * Checks start-up with a saved "user" session. RestoreTest waits for the restored identity line
 * and for the device name that the sync sets. It then queues an event and moves the main looper
 * past the 30 s round, so the queue is sent and emptied. RetryRestoreTest starts with app.example
 * offline, so the restore fails, then clears OFFLINE and taps Retry.
 */
package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasTestTag
import com.welnelor.batterymonitoring.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Start with a saved session: restore, retry when the server is down, the device sync. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest : AppTest() {
    override val account = "user"

    @Test
    fun savedSessionIsRestoredAndTheDeviceSyncEmptiesItsQueue() {
        waitText("user · USER · ALG2")
        // The device name starts with "Swap counter" once the first sync has run.
        settle { MobileDevice.name(app).startsWith("Swap counter") }
        compose.waitForIdle()
        MobileDevice.event(app, "test_event")
        // The next 30 s round of the sync reports the event, which the server acknowledges.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        // "events" in the "battery_device" preferences goes back to an empty JSON array once the
        // server has acknowledged the event.
        settle { app.getSharedPreferences("battery_device", 0).getString("events", "[]") == "[]" }
        menu(hasTestTag("openSettings"))
        waitText(MobileDevice.name(app))
        waitText("Last device sync")
    }
}

/** The server is down at start: the message and Retry, which restores once it is back. */
@RunWith(RobolectricTestRunner::class)
class RetryRestoreTest : AppTest() {
    override val account = "user"
    /**
     * Adds app.example to the default offline host, so the restore's calls fail at launch.
     */
    override val offline = "app.example,updates.example"

    @Test
    fun retryRestoresOnceTheServerIsBack() {
        waitText("Retry")
        waitText("The service is down.")
        // Clearing the property brings every host back, updates.example included.
        System.clearProperty(StubServer.OFFLINE)
        node("Retry").tap()
        waitText("user · USER · ALG2")
    }
}
