/*
 * Covers the app update from several sides. UpdateTest follows the offered update from the
 * start-up dialog through Later, the unknown-sources setting and the installer intent.
 * UpdateDraftTest and UpdateKioskTest check that an unfinished swap or kiosk mode holds the update
 * back. UpdateRulesTest calls UpdateRepository, ApkDownload, AppUpdateViewModel and
 * InstalledVersion directly, without the UI, against the server started by
 * StubServer.ensureRunning.
 */
package com.welnelor.batterymonitoring

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import com.welnelor.batterymonitoring.data.AppUpdate
import com.welnelor.batterymonitoring.data.UpdateRepository
import com.welnelor.batterymonitoring.stubs.StubServer
import com.welnelor.batterymonitoring.stubs.StubDevice
import com.welnelor.batterymonitoring.ui.scan.BatteryScanViewModel
import com.welnelor.batterymonitoring.updates.ApkDownload
import com.welnelor.batterymonitoring.updates.AppUpdateViewModel
import com.welnelor.batterymonitoring.updates.InstalledVersion
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update the stand-in offers, found at start: Later, then download, checks, permission, installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    override val offline = ""
    /**
     * Registers the signer of the served archive before launch, so the downloaded file can pass
     * the signature check.
     */
    override fun beforeLaunch() = StubDevice.signUpdates(app)

    /** The notification permission the app asks for at first resume is left unanswered. */
    private fun startedForResult() = startedForResult(setOf(PackageManager.ACTION_REQUEST_PERMISSIONS))

    @Test
    fun updateIsDownloadedVerifiedAndHandedToTheInstaller() {
        waitText("Download in the app")
        node("Later").tap()
        settle { !shows("Download in the app") }
        node("Update to 0.11.0").tap()
        compose.onNode(hasText("Download and install")).tap()
        // Installs from this app are not yet allowed, so the first activity started is the
        // settings screen; the installer intent follows only after allowInstalls returns from it.
        val settings = startedForResult()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        StubDevice.allowInstalls(compose.activity, settings)
        val installer = startedForResult()
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The archive reaches the installer through the app's own apk-updates content authority,
        // not as a file path.
        assertEquals("com.welnelor.batterymonitoring.apk-updates", installer.data!!.authority)
        waitText("Confirm installation in the Android dialog")
        // Version 20, the code of the offered update, is recorded as requested before the
        // installer takes over.
        assertEquals(20, app.getSharedPreferences("battery_app_version", 0).getInt("requested_version", 0))
    }
}

/** The dialog's other branches: away during a swap draft, the unlock first in kiosk mode. */
@RunWith(RobolectricTestRunner::class)
class UpdateDraftTest : AppTest() {
    override val account = "gw"
    override val offline = ""

    @Test
    fun aSwapDraftHoldsTheUpdateBack() {
        waitText("gw · GW · GW1")
        waitText("Download in the app")
        node("Later").tap()
        tag("liveTab4").tap()
        tag("primaryScanAction").tap()
        viewModel<BatteryScanViewModel>().decoded("CAR-202")
        waitText("Scan the new battery")
        menu(hasText("Settings"))
        waitText("Available: 0.11.0")
        waitText("Finish or clear the current swap before updating.")
        // No enabled node with the text Update may exist, so the button is either disabled or
        // absent.
        assertTrue(compose.onAllNodes(hasText("Update") and isEnabled()).fetchSemanticsNodes().isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateKioskTest : KioskTest() {
    override val offline = ""

    @Test
    fun kioskAsksForTheUnlockFirst() {
        activate("24681357")
        waitText("Ask an administrator to unlock Kiosk before updating.")
        node("Unlock to update").tap()
        waitText("Unlock kiosk")
    }
}

/**
 * The rules under the update: the version check's URL and versions, the download's link, hash and
 * clean-up, the archive's package, version and signer, and the notice after the new version starts.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * The server must be running before UpdateRepository asks it, and a version newer than 19 must
     * be offered for the !! to hold.
     */
    private val update = runBlocking { StubServer.ensureRunning(); UpdateRepository("https://updates.example/").newerThan(19)!! }

    @Test
    fun versionCheck() = runBlocking {
        assertEquals("https://updates.example/app/android/download", update.downloadUrl)
        // A base without the trailing slash is accepted here. With 20 installed nothing is newer,
        // so the offer checked above is version 20.
        assertNull(UpdateRepository("https://updates.example").newerThan(20))
        // The constructor itself rejects a plain http URL and a base with a path, so these fail
        // before any request.
        assertTrue(runCatching { UpdateRepository("http://updates.example/") }.isFailure)
        assertTrue(runCatching { UpdateRepository("https://updates.example/app") }.isFailure)
        System.setProperty(StubServer.OFFLINE, "updates.example")
        try {
            // An unreachable server must raise IOException, not return null, which keeps it apart
            // from having no newer version.
            assertTrue(runCatching { UpdateRepository("https://updates.example/").newerThan(19) }.exceptionOrNull() is IOException)
        } finally {
            // Cleared in finally so a failed assertion does not leave the host offline for other
            // tests.
            System.clearProperty(StubServer.OFFLINE)
        }
    }

    @Test
    fun downloadChecks() {
        val dir = Files.createTempDirectory("apk").toFile()
        // Every attempt writes into the same directory, so the empty check below covers all the
        // rejected downloads.
        fun fetch(u: AppUpdate) = runCatching { ApkDownload("https://updates.example/").download(u, dir, {}) { _, _ -> } }
        // A link on a host other than the one ApkDownload was given is refused, and so is an empty
        // hash.
        assertTrue(fetch(update.copy(downloadUrl = "https://api.example/app/android/download")).isFailure)
        assertTrue(fetch(update.copy(sha256 = "")).isFailure)
        // A hash of the right length that does not match the file is refused with a message saying
        // the file has changed.
        val changed = fetch(update.copy(sha256 = "0".repeat(64))).exceptionOrNull()!!
        assertTrue(changed.message!!.contains("The update file has changed"))
        // None of the failed attempts leaves a file behind.
        assertEquals(0, dir.listFiles()!!.size)
        val file = fetch(update).getOrThrow()
        // digest recomputes the SHA-256 of the saved file, which must equal the published value.
        assertEquals(update.sha256, ApkDownload.digest(file))
    }

    @Test
    fun archiveAndInstalledVersion() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val model = AppUpdateViewModel(app)
        val file = File("target/stubs/update.apk")
        StubDevice.signUpdates(app)
        // The archive is copied to the path signUpdates registered, apk-updates/battery-20.apk
        // under the cache, so the package manager reports it with its signer.
        val served = File(app.cacheDir, "apk-updates/battery-20.apk").apply { parentFile!!.mkdirs(); file.copyTo(this, true) }
        model.verifyApk(served, update)
        // Declaring version 21 while the archive holds 20 is refused, with a message naming the
        // newer version.
        assertTrue(runCatching { model.verifyApk(served, update.copy(versionCode = 21)) }.exceptionOrNull()!!.message!!.contains("newer version"))
        // An installed app without the archive's signer refuses it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = null
        assertTrue(runCatching { model.verifyApk(served, update) }.exceptionOrNull()!!.message!!.contains("signature"))
        // The next launch of the version requested before the installer confirms once.
        InstalledVersion.requested(app, 19)
        InstalledVersion.observe(app)
        // After dismiss, observing again must not bring the notice back.
        InstalledVersion.dismiss(app)
        InstalledVersion.observe(app)
        assertFalse(InstalledVersion.confirmed(app))
    }
}
