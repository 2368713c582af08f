package com.welnelor.batterymonitoring

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.welnelor.batterymonitoring.data.AlertSettings
import com.welnelor.batterymonitoring.data.LiveRepository
import com.welnelor.batterymonitoring.ui.LiveViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** System Alerts and the role switch, signed in as ADMIN. */
@RunWith(RobolectricTestRunner::class)
class AdminTest : AppTest() {
    override val account = "admin"

    private fun socField() = compose.onAllNodes(hasSetTextAction() and hasText("SOC Low (%)", substring = true)).onFirst()

    @Test
    fun limitsAreEditedAndSavedWithTheirRevision() {
        waitText("admin · ADMIN")
        menu(hasText("System Alerts"))
        waitFor(hasText("20.0"))
        // Someone else saves first: this page's revision is now stale.
        val repo = LiveRepository(BetaServer.url(app), app)
        runBlocking {
            val session = repo.login("admin", "admin-pass")
            val current = repo.alertSettings()
            repo.saveAlertSettings(AlertSettings(current.values + ("temp_warning" to 46.0), current.revision), session.csrf)
        }
        socField().performTextClearance()
        socField().performTextInput("abc")
        node("Save").assertIsNotEnabled()
        socField().performTextClearance()
        socField().performTextInput("25")
        node("Save").tap()
        waitText("The limits were changed by someone else.")
        compose.onAllNodes(hasText("Reload")).onFirst().tap()
        waitFor(hasText("46.0"))
        socField().performTextClearance()
        socField().performTextInput("25")
        node("Save").tap()
        waitText("Limits saved")
        settle { viewModel<LiveViewModel>().config.rules?.soc == 25.0 }
        node("Back").tap()
        waitText("Lowest charge")
    }

    @Test
    fun roleSwitchReturnsHomeAndClosesTheBattery() {
        waitText("Lowest charge")
        tag("liveTab2").tap()
        waitText("R-17001 • TEMP")
        node("R-17001 • TEMP").tap()
        waitFor(androidx.compose.ui.test.hasTestTag("detailPage"))
        menu(androidx.compose.ui.test.hasTestTag("switchRole"))
        waitText("Lowest charge")
        assertEquals(null, viewModel<LiveViewModel>().selectedBattery)
    }
}

/** An account without access: the access panel after the 403, and its Refresh. */
@RunWith(RobolectricTestRunner::class)
class BlockedAccessTest : AppTest() {
    override val account = "blocked"

    @Test
    fun accessPanelRetriesTheMapping() {
        waitText("Access needs attention")
        waitText("This account has no shop yet.")
        node("Refresh").tap()
        waitText("Access needs attention")
    }
}
