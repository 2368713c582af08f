/*
 * Keeps version bookkeeping in private shared preferences. requested stores the version an install
 * was started for. observe compares the stored values with CURRENT_VERSION and marks this build as
 * confirmed, confirmed reports that mark, and dismiss clears it.
 */
package com.welnelor.batterymonitoring.updates

import android.content.Context

/** Tracks whether Android replaced this application with the requested version code. */
internal object InstalledVersion {
    private const val PREFS = "battery_app_version"
    const val CURRENT_VERSION = 19

    fun observe(context: Context) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = preferences.getInt("last_version", 0)
        val requested = preferences.getInt("requested_version", 0)
        // A stored value of 0 means unset. With a current version of 19, a last version of 18 or a
        // requested version up to 19 counts as completed, while a fresh install with neither value
        // does not.
        val completed = previous in 1 until CURRENT_VERSION || requested in 1..CURRENT_VERSION
        // last_version is always updated, so an older value counts only once.
        val editor = preferences.edit().putInt("last_version", CURRENT_VERSION)
        if (completed) {
            editor.putInt("confirmed_version", CURRENT_VERSION).remove("requested_version")
        }
        editor.apply()
    }

    fun requested(context: Context, version: Int) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("requested_version", version).apply()

    /**
     * True only while the confirmed mark equals this build's version.
     */
    fun confirmed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("confirmed_version", 0) == CURRENT_VERSION

    fun dismiss(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("confirmed_version").apply()
}
