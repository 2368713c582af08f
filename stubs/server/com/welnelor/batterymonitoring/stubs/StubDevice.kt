package com.welnelor.batterymonitoring.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSigningInfo

/**
 * The device's part, for the start and the tests, where Robolectric's phone lacks it: a network
 * connection, a tapped notification reaching the activity, the user's answer to a permission
 * dialog, and what Android's package manager knows of signers for the update.
 */
object StubDevice {
    /**
     * The user taps a notification: Android pauses the activity on top and hands it the intent.
     * ActivityScenario follows its activity by the intent's filter, so the intent handed over keeps
     * the launch intent's action and categories; the app reads only its extras.
     */
    fun open(scenario: ActivityScenario<*>, notification: Notification) = open(scenario, shadowOf(notification.contentIntent).savedIntent)

    fun open(scenario: ActivityScenario<*>, intent: Intent) = scenario.run {
        moveToState(Lifecycle.State.STARTED)
        onActivity { activity ->
            val delivered = Intent(intent).setAction(activity.intent.action)
            activity.intent.categories?.forEach(delivered::addCategory)
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, delivered)
        }
        moveToState(Lifecycle.State.RESUMED)
    }

    /** The phone is on Wi-Fi, so background work that needs a network runs. */
    fun connect(app: Application) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // Always reports a connected, validated Wi-Fi network, whatever the host machine's network
        // is.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The user allows the runtime permissions that [request] asks for, in the system's dialog. */
    fun allowPermissions(activity: Activity, request: Intent) {
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        // Every named permission is granted, while the system dialog would let the user deny some
        // of them.
        shadowOf(activity.application).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
    }

    /** The user allows installs from this app in the settings screen [request] opened, and returns. */
    fun allowInstalls(activity: Activity, request: Intent) {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
    }

    /**
     * The installed app is signed with the stand-in's key (target/stubs/server.crt). Robolectric's
     * package manager parses an archive but cannot check its JAR signature, so the signer of the
     * served APK is read with the JDK's verifying JarFile and registered for the path the app
     * downloads to.
     */
    fun signUpdates(app: Application, stubs: File = File("target/stubs")) {
        val served = File(stubs, "update.apk")
        val installed = File(stubs, "server.crt").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(installed.encoded)
        // Without a parsable update.apk or a signed manifest entry, it returns having set only the
        // installed app's signer.
        val archive = app.packageManager.getPackageArchiveInfo(served.path, 0) ?: return
        val signer = JarFile(served, true).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners?.firstOrNull()?.signerCertPath?.certificates?.firstOrNull()?.encoded
        } ?: return
        archive.signingInfo = signing(signer)
        packages.setPackageArchiveInfo(File(app.cacheDir, "apk-updates/battery-${archive.longVersionCode}.apk").path, archive)
    }

    private fun signing(certificate: ByteArray) = SigningInfo().also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
    }
}
