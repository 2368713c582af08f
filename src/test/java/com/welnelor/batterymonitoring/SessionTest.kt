/*
 * Drives the app from a start with no saved session through sign-in, a refused password, log-out
 * and the language switch. It checks the screen and also state beyond it: a fresh repository's
 * attempt to restore the session after log-out, the stored language code and the name of the alert
 * notification channel.
 */
package com.welnelor.batterymonitoring

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.welnelor.batterymonitoring.data.LiveRepository
import com.welnelor.batterymonitoring.i18n.AppLanguage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start without a saved session: sign in, its errors, log out, language. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    /**
     * Used by the refusal test; the first test types the fields itself so it can check the
     * disabled button between them.
     */
    private fun signIn(user: String, password: String) {
        waitText("Sign in")
        tag("loginUsername").performTextInput(user)
        tag("loginPassword").performTextInput(password)
        node("Sign in").tap()
    }

    @Test
    fun signInShowsRoleAndShopsAndLogOutEndsTheSession() {
        waitText("Sign in")
        // Without a session the start shows sign-in, with nothing to retry.
        assertFalse(shows("Retry"))
        tag("loginUsername").performTextInput("gw")
        // With a username but no password the button must stay disabled, so the password is typed
        // only after this check.
        node("Sign in").assertIsNotEnabled()
        tag("loginPassword").performTextInput("gw-pass")
        node("Sign in").tap()
        // The header joins username, role and shop, for example gw, GW and GW1, separated by
        // middle dots.
        waitText("gw · GW · GW1")
        menu(hasText("Log out"))
        waitText("Sign in")
        // The last name is offered again, and the server no longer knows the session.
        waitFor(hasText("gw"))
        // A new LiveRepository built on the same app must fail restoreSession. runCatching turns
        // the throw into a failure result, and runBlocking lets the test thread make the call.
        assertTrue(runCatching { runBlocking { LiveRepository(BetaServer.url(app), app).restoreSession() } }.isFailure)
    }

    @Test
    fun wrongPasswordIsRefused() {
        signIn("user", "nope")
        waitText("Incorrect username or password.")
    }

    @Test
    fun languageFollowsAtOnceAndIsKept() {
        waitText("Sign in")
        tag("languageSelector").tap()
        tag("language_th").tap()
        waitText("เข้าสู่ระบบ")
        // Re-reading the stored choice, as a new start would, shows the language was saved and not
        // only applied to the visible screen.
        AppLanguage.initialize(app)
        assertEquals("th", AppLanguage.code)
        // The language switch must also rename the system alert channel, not only the Compose
        // text.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("battery_alerts")
        assertEquals("แจ้งเตือนแบตเตอรี่", channel.name)
        // Switches back to English so the language left behind is English again.
        AppLanguage.choose(app, "en")
    }
}
