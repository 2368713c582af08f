/*
 * Checks a beta server address the user enters. The address must be a bare origin and must not be
 * the fixed address that url returns. It must use HTTPS unless its host is loopback or a private
 * IPv4 address.
 */
package com.welnelor.batterymonitoring

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl

object BetaServer {
    fun url(context: Context): String =
        "https://app.example/"

    fun normalized(raw: String): String {
        val url = "${raw.trim().trimEnd('/')}/".toHttpUrl()
        require(url.username.isEmpty() && url.password.isEmpty() && url.encodedPath == "/" && url.query == null && url.fragment == null)
        { "Use a server address without a path or credentials." }

        require(url.host != "app.example")
        { "Use the beta server, not the production server." }

        val octets = url.host.split('.').mapNotNull {
            it.toIntOrNull()?.takeIf { value -> value in 0..255 }
        }
        // Loopback names and private IPv4 ranges count as local.
        val local = url.host in listOf("localhost", "", "::1") ||
            (url.host.split('.').size == 4 && octets.size == 4 && when {
                octets[0] == 10 -> true
                octets[0] == 192 && octets[1] == 168 -> true
                octets[0] == 172 && octets[1] in 16..31 -> true
                else -> false
            })

        require(url.isHttps || local) { "HTTP is allowed only for a local beta server." }

        return url.toString()
    }

    fun save(context: Context, url: String) {
        check(false)
    }
}
