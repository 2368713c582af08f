/*
 * Drives an in-app update from download to the system installer. download starts one coroutine
 * that fetches the APK into the cache directory on the IO dispatcher, checks it against the
 * installed app, and keeps the checked file in `ready`. Every step publishes an UpdateState
 * through `state`, mostly by copying the current value so the version and progress carry over. The
 * permission and installer callbacks change that state, and installIntent builds the install
 * request from the kept file, so a retry needs no new download.
 */
package com.welnelor.batterymonitoring.updates

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welnelor.batterymonitoring.data.AppUpdate
import com.welnelor.batterymonitoring.i18n.tr
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the download task and its state so repeated requests cannot start duplicate downloads. */
class AppUpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private var task: Job? = null
    private var ready: File? = null

    fun download(update: AppUpdate) {
        // A call while the job is still running is ignored; once the job has finished or been
        // cancelled, a new download may start.
        if (task?.isActive == true) return
        mutable.value = UpdateState(UpdatePhase.DOWNLOADING, update.versionCode)
        task = viewModelScope.launch {
            try {
                // `ready` is assigned only when this block returns, that is after verifyApk has
                // passed without throwing.
                ready = withContext(Dispatchers.IO) {
                    // The first lambda calls ensureActive so that cancelling the job can stop the
                    // transfer; each progress callback replaces the state with the received and
                    // total counts.
                    val file = ApkDownload("https://updates.example/").download(
                        update,
                        File(getApplication<Application>().cacheDir, "apk-updates"),
                        { coroutineContext.ensureActive() },
                    ) { received, total ->
                        mutable.value = UpdateState(UpdatePhase.DOWNLOADING, update.versionCode, received, total)
                    }
                    // copy keeps the version and the last progress values while the phase changes.
                    mutable.value = mutable.value.copy(phase = UpdatePhase.VERIFYING)
                    verifyApk(file, update)
                    file
                }
                mutable.value = mutable.value.copy(phase = UpdatePhase.READY)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being shown as ERROR
                // by the general catch below.
                throw e
            } catch (e: Exception) {
                // The exception's own text, such as verifyApk's error, is shown; the translated
                // fallback is used only when the message is null.
                mutable.value = mutable.value.copy(
                    phase = UpdatePhase.ERROR,
                    message = e.message ?: tr("Download failed. Please retry.", "ดาวน์โหลดไม่สำเร็จ กรุณาลองใหม่"),
                )
            }
        }
    }

    internal fun verifyApk(file: File, update: AppUpdate) {
        val app = getApplication<Application>()
        // The same flags read both the archive and the installed package, so signaturesOf compares
        // matching fields.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        // A null result means the package manager could not parse the file.
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error(tr("This file is not an installable APK.", "ไฟล์นี้ไม่ใช่ APK ที่ติดตั้งได้"))
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
        // For example, an offered version 20 is rejected if the file reports 19 or carries another
        // package name.
        val matchesApp = archive.packageName == app.packageName &&
            versionCodeOf(archive) == update.versionCode.toLong()
        // The file must also be newer than what is installed: with 19 installed, an archive of 20
        // passes, while 19 falls through to the final error.
        if (matchesApp && versionCodeOf(archive) > versionCodeOf(installed)) {
            val expected = signaturesOf(installed)
            // An empty expected set is rejected, so an unsigned archive cannot match by comparing
            // two empty sets; comparing sets makes signer order irrelevant.
            if (expected.isEmpty() || signaturesOf(archive) != expected) error(
                tr("The update signature does not match the installed app.", "ลายเซ็นไฟล์อัปเดตไม่ตรงกับแอปเดิม"),
            )
            return
        }
        error(
            tr("The update does not match this app or a newer version.", "ไฟล์อัปเดตไม่ตรงกับแอปหรือเวอร์ชันใหม่"),
        )
    }

    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    /**
     * Each signer is hashed with SHA-256 into 64 lowercase hex characters, two per digest byte.
     */
    private fun signaturesOf(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo yields an empty set through orEmpty.
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }.orEmpty()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    fun permissionRequired() { mutable.value = mutable.value.copy(phase = UpdatePhase.PERMISSION) }
    /** Both granted and denied states are recoverable because the temporary APK is kept. */
    fun permissionReturned(allowed: Boolean) {
        // Granting clears the message; denying keeps the file and asks for another Install.
        mutable.value = mutable.value.copy(
            phase = if (allowed) UpdatePhase.READY else UpdatePhase.RETRY,
            message = if (allowed) "" else tr("Installation is not allowed yet. Select Install again when ready.", "ยังไม่ได้อนุญาตติดตั้ง กดติดตั้งต่อเมื่อพร้อม"),
        )
    }
    fun installerOpened() {
        // Stores the target version so that InstalledVersion.observe can later count the install
        // as completed.
        InstalledVersion.requested(getApplication(), mutable.value.version)
        mutable.value = mutable.value.copy(
            phase = UpdatePhase.INSTALLER,
            message = tr("Waiting for Android installation confirmation.", "รอยืนยันติดตั้งจาก Android"),
        )
    }
    fun installerReturned() {
        // RETRY is used because the installer's outcome is not known here.
        mutable.value = mutable.value.copy(
            phase = UpdatePhase.RETRY,
            message = tr("If not installed, select Install again. No new download is needed.", "หากยังไม่ได้ติดตั้ง กดติดตั้งต่อ ไม่ต้องดาวน์โหลดใหม่"),
        )
    }
    fun failed(message: String) { mutable.value = mutable.value.copy(phase = UpdatePhase.ERROR, message = message) }
    fun hasFile(): Boolean = ready?.isFile == true

    fun installIntent(): Intent {
        val context = getApplication<Application>()
        // takeIf checks again because the cache file may have been removed since verification.
        val file = ready?.takeIf { it.isFile } ?: error(
            tr("The update file was removed. Please download it again.", "ไฟล์อัปเดตถูกล้าง กรุณาดาวน์โหลดใหม่"),
        )
        // The authority must match a FileProvider registered for this package.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.apk-updates", file)
        // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT asks it
        // to report the result back.
        return Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }
}
