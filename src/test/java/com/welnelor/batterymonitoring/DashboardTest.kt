/*
 * Drives DashboardActivity through the compose rule. Each test signs in, then moves between demo
 * data and live API data, the battery list and a battery detail. StubServer is started before each
 * test and the OFFLINE property is cleared after it, so the failure test's offline host does not
 * reach later tests. Waits use compose.waitUntil with a 20 s limit instead of the AppTest polling
 * loop.
 */
package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.welnelor.batterymonitoring.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The older dashboard, started by its own activity, against the stand-in's api.example. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {
    @get:Rule
    val compose = createAndroidComposeRule<DashboardActivity>()

    @Before
    fun server() {
        StubServer.ensureRunning()
    }

    @After
    fun online() {
        System.clearProperty(StubServer.OFFLINE)
    }

    /**
     * Polls until some node's text contains the string, failing after 20 000 ms.
     */
    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onAllNodes(hasText(text, substring = true)).onFirst().performClick()

    /**
     * Sign-in ends on the demo data screen, which both tests start from.
     */
    private fun signIn() {
        compose.onNodeWithTagOrFail("dashboardUsername").performTextInput("ops")
        compose.onNodeWithTagOrFail("dashboardPassword").performTextInput("secret")
        tap("Sign in")
        waitText("Demo data")
    }

    /**
     * Returns the first node with the tag, so a tag shared by several nodes does not fail the
     * lookup.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onNodeWithTagOrFail(tag: String) =
        onAllNodes(hasTestTag(tag)).onFirst()

    @Test
    fun refreshFromTheApiThenSearchTheListAndOpenADetail() {
        signIn()
        // R-16018 is checked before the refresh, and R-17001 only after the live API data has
        // arrived.
        waitText("R-16018")
        compose.onNodeWithTagOrFail("refreshApi").performClick()
        waitText("Live API data")
        waitText("R-17001")
        tap("All batteries")
        // The first editable field on the list page takes the search; "GW1" narrows the list to
        // five results.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("GW1")
        waitText("5 results")
        tap("R-17005")
        waitText("Total voltage")
        // Back goes through the activity's dispatcher, returning from the detail to the list,
        // which still shows a result count.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("results")
    }

    @Test
    fun apiFailureShowsTheErrorAndDemoDataReturns() {
        signIn()
        // From here requests to api.example fail, so the refresh reports the connection error.
        System.setProperty(StubServer.OFFLINE, "api.example")
        compose.onNodeWithTagOrFail("refreshApi").performClick()
        waitText("Could not connect to the API")
        tap("Use demo data")
        waitText("Demo data")
        // After the switch back to demo data, the error text must disappear within 5 s.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Could not connect", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
