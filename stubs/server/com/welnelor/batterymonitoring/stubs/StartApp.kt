package com.welnelor.batterymonitoring.stubs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.welnelor.batterymonitoring.DashboardActivity
import com.welnelor.batterymonitoring.KioskAdminReceiver
import com.welnelor.batterymonitoring.MainActivity
import com.welnelor.batterymonitoring.alerts.BatteryPushService
import com.welnelor.batterymonitoring.ui.scan.BatteryScanViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command's phone (stubs/start): Robolectric plays the device. It launches the app as a
 * launcher would and carries out the steps of the file named by -Dstart.steps, doing the device's
 * part and no more: taps and typing, back, the camera decoding a code, the push service handing
 * over a message or a token, a tap on the newest notification, the user closing the app and opening
 * it again from the launcher, device-owner provisioning, the user
 * allowing a permission dialog or installs from this app, a network connection and the package
 * manager's part of an update (StubDevice).
 * After launch and after each step it prints the visible text and the posted notifications and
 * saves a PNG of the screen under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var shot = 0

    @Test
    fun run() {
        println("stand-in server: " + StubServer.ensureRunning())
        val steps = System.getProperty("start.steps").orEmpty().takeIf { it.isNotBlank() }
            ?.let { File(it).readLines() }.orEmpty().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
        val app = RuntimeEnvironment.getApplication()
        // What the manifest's start-up and ML Kit providers do on a phone; Robolectric runs no provider.
        runCatching { WorkManager.getInstance(app) }.onFailure { WorkManager.initialize(app, Configuration.Builder().build()) }
        MlKitContext.initializeIfNeeded(app)
        StubDevice.connect(app)
        StubDevice.signUpdates(app)
        if (steps.firstOrNull() == "owner") {
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
        }
        val launched = if (steps.firstOrNull() == "dashboard") DashboardActivity::class.java else MainActivity::class.java
        File("target/screens").apply { deleteRecursively(); mkdirs() }
        var scenario = ActivityScenario.launch(launched)
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        settle(activity, 3)
        show(activity, "launch")
        for (step in steps.dropWhile { it == "owner" || it == "dashboard" }) {
            println("> $step")
            val (verb, rest) = step.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching {
                when (verb) {
                    "tap" -> node(rest).apply { runCatching { performScrollTo() } }.performClick()
                    "double-tap" -> node(rest).apply { performClick() }.performClick()
                    "type" -> {
                        val (target, text) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        // Looked up once: clearing the field changes the text it may be found by.
                        val id = node(target).fetchSemanticsNode().id
                        compose.onNode(SemanticsMatcher("node $id") { it.id == id }).apply { performTextClearance() }.performTextInput(text)
                    }
                    "relaunch" -> {
                        // The user closes the app and opens it again from the launcher; what the phone keeps stays.
                        scenario.close()
                        scenario = ActivityScenario.launch(launched)
                        scenario.onActivity { activity = it }
                    }
                    "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> settle(activity, (rest.toDoubleOrNull() ?: 1.0).times(2).toInt())
                    "scan" -> scenario.onActivity { ViewModelProvider(it)[BatteryScanViewModel::class.java].decoded(rest) }
                    "push" -> push(rest)
                    "open" -> StubDevice.open(scenario, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last())
                    else -> error("unknown step")
                }
            }.onFailure { println("  step failed: ${it.message?.lineSequence()?.firstOrNull()}") }
            settle(activity, 3)
            show(activity, step)
        }
        scenario.close()
    }

    private fun node(target: String) = compose.onAllNodes(when {
        target.startsWith("tag:") -> hasTestTag(target.removePrefix("tag:"))
        target.startsWith("desc:") -> hasContentDescription(target.removePrefix("desc:"))
        else -> hasText(target)
    }).onFirst()

    /** A push message arrives; `token=T` alone is a new push token. */
    private fun push(rest: String) {
        val values = rest.split(" ").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val service = Robolectric.buildService(BatteryPushService::class.java).create().get()
        if (values.keys == setOf("token")) service.onNewToken(values.getValue("token"))
        else service.onMessageReceived(RemoteMessage(Bundle().apply { values.forEach { (k, v) -> putString(k, v) } }))
    }

    /** Lets the app's network calls and background work finish, half a second at a time. */
    private fun settle(activity: Activity, rounds: Int) {
        repeat(rounds) {
            Thread.sleep(500)
            compose.waitForIdle()
            // The user allows a permission the app asks for, and installs from this app; the
            // installer shows what it was handed.
            val shadow = shadowOf(activity)
            shadow.nextStartedActivityForResult?.let { started ->
                when (started.intent.action) {
                    // Every permission request is granted at once, while on a phone the user
                    // answers the dialog and may deny it.
                    PackageManager.ACTION_REQUEST_PERMISSIONS -> StubDevice.allowPermissions(activity, started.intent)
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> StubDevice.allowInstalls(activity, started.intent)
                    // The installer intent is only printed: nothing is installed and no result
                    // comes back, unlike Android's package installer.
                    Intent.ACTION_INSTALL_PACKAGE -> println("  (installer) ${started.intent.data}")
                }
            }
        }
    }

    private fun show(activity: Activity, title: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts += it.joinToString(" ") { s -> s.text } }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        println("---- screen after: $title")
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("  (notification) ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
        }
        val view: View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        if (view.width > 0 && view.height > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screens", "%02d.png".format(shot++))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screen) $file")
        }
    }
}
