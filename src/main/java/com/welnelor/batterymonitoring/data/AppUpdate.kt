/*
 * Version code, name, notes and download link for an app update, with an optional sha256 value.
 */
package com.welnelor.batterymonitoring.data

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val sha256: String = "",
)
