/*
 * Hosts the app's Compose screen. It turns launch and re-delivered intents into a notification
 * request held as observable state, and it syncs in the background while the activity is started,
 * waiting 30 seconds between syncs. The UI re-reads the device name and PIN version whenever
 * MobileDevice.statusRevision changes, and it tracks kiosk state through KioskController.monitor.
 * All screen state and its setter callbacks are passed into MainContent. On each resume,
 * KioskController and then KioskPolicy are called.
 */
package com.welnelor.batterymonitoring

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.welnelor.batterymonitoring.ui.theme.BatteryMonitoringTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so assigning a request from onNewIntent recomposes MainContent with it.
     */
    private var notificationRequest: NotificationRequest? by mutableStateOf(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent instead of the one that launched the
        // activity.
        setIntent(intent)
        readNotification(intent)
    }

    private fun readNotification(intent: Intent?) {
        val source = intent ?: return
        // The string extra is tried first. A missing or non-numeric string falls back to the long
        // extra, which defaults to 0. For example, "42" gives 42L.
        val notification = source.getStringExtra("notification_id")?.toLongOrNull()
            ?: source.getLongExtra("notification_id", 0L)
        // Without an explicit kind, the presence of group_event_id selects "source" and anything
        // else selects "battery".
        val kind = source.getStringExtra("kind") ?: if (source.hasExtra("group_event_id")) "source" else "battery"
        // A battery intent with id 0 creates no request and leaves any earlier request in place.
        // Missing string extras become empty strings.
        if (notification > 0L || kind == "source") notificationRequest = NotificationRequest(notification, source.getStringExtra("battery").orEmpty(),
            source.getStringExtra("measured_at").orEmpty(), source.getStringExtra("recipient").orEmpty(), kind)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readNotification(intent)
        enableEdgeToEdge()
        lifecycleScope.launch {
            // The loop is cancelled on stop and started again on each start, so every return to
            // the started state syncs immediately.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Sync periodically while started; a failed sync is retried on the next round.
                while (true) {
                    try {
                        MobileDevice.sync(this@MainActivity)
                    } catch (e: Exception) {
                        // Rethrowing cancellation lets lifecycle stop end the loop instead of it
                        // being swallowed and retried.
                        if (e is CancellationException) throw e
                    }
                    delay(SYNC_INTERVAL_MS)
                }
            }
        }
        setContent {
            val refresh by MobileDevice.statusRevision.collectAsState()
            // Keyed on the revision, so the value is read once per status change rather than on
            // every recomposition.
            val name = remember(refresh) { MobileDevice.name(this) }
            val pinVersion = remember(refresh) { KioskController.managedPinVersion(this) }
            var kioskActive by remember { mutableStateOf(KioskController.isActive(this)) }
            // A new revision cancels this effect and relaunches monitoring.
            LaunchedEffect(refresh) {
                KioskController.monitor(this@MainActivity) { kioskActive = it }
            }
            // Computed only on first composition. Later changes come through onOwnerChange and
            // onKioskActivate.
            var owner by remember { mutableStateOf(KioskController.isOwner(this) && !kioskActive) }
            var ownerPin by remember { mutableStateOf(false) }
            var operatorPin by remember { mutableStateOf("") }
            var kioskError by remember { mutableStateOf("") }
            var pinValidating by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            // Generated once and kept across recompositions.
            val provisionalPin = remember { KioskController.newPin() }
            var activationErrorCount by remember { mutableIntStateOf(0) }
            var ownerTapTime by remember { mutableLongStateOf(0L) }
            BatteryMonitoringTheme {
                MainContent(kioskActive, ownerTapTime, { ownerTapTime = it }, activationErrorCount, { activationErrorCount = it },
                    operatorPin, { operatorPin = it; kioskError = "" }, ownerPin,
                    { ownerPin = true }, scope, provisionalPin, name, pinVersion, pinValidating,
                    onPinValidating = { pinValidating = it }, onOwnerChange = { owner = it }, onError = { kioskError = it },
                    onSync = { scope.launch { runCatching { MobileDevice.sync(this@MainActivity) } } },
                    onNotificationNavigation = { request -> notificationRequest = request }, onKioskExit = { kioskActive = false },
                    onKioskActivate = { kioskActive = true; owner = false; activationErrorCount = 0;
                        ownerPin = false; ownerTapTime = 0L }, notificationRequest = notificationRequest, isOwner = owner, error = kioskError)
            }
        }
    }

    private companion object {
        /**
         * Measured from the end of one sync attempt to the start of the next.
         */
        const val SYNC_INTERVAL_MS = 30_000L
    }

    override fun onResume() {
        super.onResume()
        KioskController.resume(this)
        KioskPolicy.onResume(this)
    }
}
