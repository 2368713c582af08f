/*
 * Asks the HTTPS server for Android release metadata and returns an AppUpdate only when its
 * version code is above the installed one. The server URL is checked once in the constructor, and
 * newerThan resolves both the metadata endpoint and the download path against that base.
 */
package com.welnelor.batterymonitoring.data

import com.google.gson.JsonParser
import com.welnelor.batterymonitoring.i18n.tr
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks the server for a newer app release; the request carries no credentials. */
class UpdateRepository(
    server: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
) {
    private val base: HttpUrl = server.trim().trimEnd('/').plus("/").toHttpUrl().also { url ->
        require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() &&
            url.encodedPath == "/" && url.query == null && url.fragment == null) {
            tr("Use the HTTPS server URL without a path or credentials.", "ใช้ URL HTTPS ของ Server โดยไม่ใส่ path หรือรหัสผ่าน")
        }
    }

    /**
     * Runs the blocking call on the IO dispatcher. Network, HTTP and parse failures surface as
     * IOException, while null means no newer release.
     */
    suspend fun newerThan(currentVersionCode: Int): AppUpdate? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(base.resolve("app/android/version")!!)
            .header("Cache-Control", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update check failed (HTTP ${response.code})")
            val metadata = runCatching {
                JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
            }.getOrNull() ?: throw IOException("Invalid update metadata")
            val versionCode = metadata.string("version_code").toIntOrNull()
                ?: throw IOException("Invalid update version")
            // With currentVersionCode 12, a version_code of 12 or lower returns null.
            if (versionCode <= currentVersionCode) return@withContext null
            val url = base.resolve(metadata.string("download_path"))
                ?: throw IOException("Invalid update URL")
            // A download URL is accepted only over HTTPS on the base host and port, with no
            // username or password.
            if (!url.isHttps || url.host != base.host || url.port != base.port ||
                url.username.isNotEmpty() || url.password.isNotEmpty()
            ) {
                throw IOException("Untrusted update URL")
            }
            AppUpdate(
                versionCode,
                metadata.string("version_name"),
                metadata.string("release_notes"),
                url.toString(),
                metadata.string("sha256")
            )
        }
    }
}
