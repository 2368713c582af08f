/*
 * Downloads an app update APK from the configured server and verifies it. It first checks the link
 * and the expected SHA-256, and reuses an already saved file whose hash matches. Otherwise it
 * streams the body into a .part file while hashing and counting bytes. It renames that file to the
 * final .apk only after the size, completeness and hash checks pass. The cancelled callback can
 * stop the work only by throwing, and progress receives the bytes so far and the header length,
 * which is -1 when unknown.
 */
package com.welnelor.batterymonitoring.updates

import com.welnelor.batterymonitoring.data.AppUpdate
import com.welnelor.batterymonitoring.i18n.tr
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Redirects are turned off, so a 3xx reply fails the isSuccessful check instead of leading to
 * another host.
 */
class ApkDownload(
    private val server: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .build(),
) {
    fun download(
        update: AppUpdate,
        directory: File,
        cancelled: () -> Unit,
        progress: (Long, Long) -> Unit,
    ): File {
        val base = server.toHttpUrl()
        // toHttpUrl throws IllegalArgumentException on a malformed server or download URL before
        // any check runs.
        val url = update.downloadUrl.toHttpUrl()
        // Only HTTPS links to the configured server's download endpoint are accepted.
        require(
            url.isHttps &&
                url.host == base.host &&
                url.port == base.port &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                url.fragment == null &&
                url.encodedPath == "/app/android/download",
        ) { tr("Invalid update link.", "ลิงก์อัปเดตไม่ถูกต้อง") }
        // Exactly 64 hex characters are required; case is free because every comparison ignores
        // case.
        require(update.sha256.matches(Regex("[a-fA-F0-9]{64}"))) {
            tr(
                "Update verification is not available from the server. Please retry.",
                "Server ยังไม่พร้อมสำหรับการตรวจสอบไฟล์อัปเดต กรุณาลองใหม่",
            )
        }
        check(directory.isDirectory || directory.mkdirs()) {
            tr("Could not create the download folder.", "สร้างพื้นที่ดาวน์โหลดไม่ได้")
        }
        // A file is keyed only by versionCode, so a matching hash at this path skips the network
        // entirely.
        val target = File(directory, "battery-${update.versionCode}.apk")
        if (target.isFile && digest(target).equals(update.sha256, true)) return target
        // Data is written to a temporary file and renamed only after verification.
        val temp = File(directory, "battery-${update.versionCode}.part")
        try {
            client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
                .execute()
                .use { response ->
                    check(response.isSuccessful) {
                        tr(
                            "Download failed (HTTP ${response.code}). Please retry.",
                            "ดาวน์โหลดไม่สำเร็จ (HTTP ${response.code}) กรุณาลองใหม่",
                        )
                    }
                    val body = checkNotNull(response.body) { tr("No update file was returned.", "ไม่มีไฟล์อัปเดต") }
                    // OkHttp reports -1 when the length is unknown, which passes this check and is
                    // capped during the read loop instead.
                    val length = body.contentLength()
                    check(length <= MAX_BYTES) { tr("The update file exceeds the size limit.", "ไฟล์อัปเดตใหญ่เกินกำหนด") }
                    val free = directory.usableSpace
                    // A 30 MiB body needs 40 MiB free, while an unknown length assumes the 80 MiB
                    // cap and needs 90 MiB.
                    val required = (if (length > 0) length else MAX_BYTES) + 10L * 1024 * 1024
                    check(free >= required) { tr("Not enough storage for the update.", "พื้นที่เครื่องไม่พอสำหรับอัปเดต") }
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    body.byteStream().use { input ->
                        temp.outputStream().use { output ->
                            while (true) {
                                // This is called before every read and again before the rename, so
                                // a throwing callback aborts without replacing the target.
                                cancelled()
                                val count = input.read(buffer)
                                if (count == -1) break
                                total += count
                                check(total <= MAX_BYTES) { tr("The update file exceeds the size limit.", "ไฟล์อัปเดตใหญ่เกินกำหนด") }
                                output.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                progress(total, length)
                            }
                        }
                    }
                    // A declared length of 1000 with 999 bytes read fails, and with an unknown
                    // length any non-empty body passes.
                    check(total > 0 && (length < 0 || total == length)) {
                        tr("The download is incomplete. Please retry.", "ดาวน์โหลดไฟล์ไม่ครบ กรุณาลองใหม่")
                    }
                    check(digest.digest().hex().equals(update.sha256, true)) {
                        tr(
                            "The update file has changed. Reopen the app to check for updates again.",
                            "ไฟล์อัปเดตไม่ตรงกับเวอร์ชันที่ตรวจพบ กรุณาปิดแล้วเปิดแอปเพื่อตรวจอัปเดตใหม่",
                        )
                    }
                }
            cancelled()
            // This removes a stale target, such as one whose hash did not match earlier, so the
            // rename does not collide with it.
            check(!target.exists() || target.delete()) { tr("Could not replace the update file.", "แทนที่ไฟล์อัปเดตไม่ได้") }
            check(temp.renameTo(target)) { tr("Could not save the update file.", "บันทึกไฟล์อัปเดตไม่ได้") }
            return target
        } finally {
            // This runs on every exit; after a successful rename the .part path is gone, so it
            // only clears leftovers from failures or cancellation.
            temp.delete()
        }
    }

    companion object {
        /**
         * 80 MiB, or 83,886,080 bytes.
         */
        const val MAX_BYTES = 80L * 1024 * 1024

        /**
         * Streams the file in 64 KiB chunks and returns lowercase hex, so a cached APK can be
         * checked without loading it into memory.
         */
        fun digest(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            file.inputStream().use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return digest.digest().hex()
        }

        /**
         * Each byte becomes two lowercase hex digits, with a byte of -1 giving "ff", so a SHA-256
         * digest yields 64 characters.
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
