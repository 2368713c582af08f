/*
 * Tests the live screens signed in as "user", through the saved session AppTest restores. Each
 * test waits for the overview's "Lowest charge" text, then moves by tab tags or taps on counters
 * and rows. It checks which battery tags appear in filtered lists and that rows open the detail
 * page. StubServer returns the battery, vehicle and event identifiers for this account.
 */
package com.welnelor.batterymonitoring

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Overview, battery list, battery detail, alerts, event history and vehicles, signed in as USER (shop ALG2). */
@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTest() {
    override val account = "user"

    /**
     * The overview is the first screen shown after the session is restored.
     */
    private fun overview() = waitFor(hasText("Lowest charge"))

    @Test
    fun overviewCounterOpensTheFilteredList() {
        overview()
        // The Charging counter opens the list filtered to that status: R-15621 is there and
        // R-15479 is not.
        node("Charging").tap()
        waitFor(hasTestTag("batteryListPage"))
        waitFor(hasTestTag("battery_R-15621"))
        assertFalse(shows("R-15479"))
    }

    @Test
    fun listSearchOpensTheDetailWithItsChartAndMappingHistory() {
        overview()
        node("Batteries").tap()
        // Searching by vehicle keeps R-15479 and drops R-15621.
        tag("batterySearch").performTextInput("CAR-101")
        waitFor(hasTestTag("battery_R-15479"))
        assertFalse(shows("R-15621"))
        tag("battery_R-15479").tap()
        waitFor(hasTestTag("detailPage"))
        waitText("Max temp")
        tag("days_7").tap()
        // performScrollToNode throws until the node is in the page, so settle retries it until the
        // chart button can be reached after the 7-day data loads.
        settle { runCatching { tag("detailPage").performScrollToNode(hasTestTag("expandChart")) }.isSuccess }
        tag("expandChart").tap()
        waitFor(hasTestTag("expandedChart"))
        // Back closes the expanded chart and returns to the detail page rather than leaving it.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasTestTag("detailPage"))
        settle { runCatching { tag("detailPage").performScrollToNode(hasText("Mapping history")) }.isSuccess }
    }

    @Test
    fun alertsShowSeverityAndOldDataAndOpenTheBattery() {
        overview()
        tag("liveTab2").tap()
        waitText("R-16002 • SOC")
        waitText("threshold")
        // Fails at once if the old or missing data section is not on the alerts page.
        tag("alertsPage").performScrollToNode(hasText("batteries with old or missing data", substring = true))
        node("R-16002 • SOC").tap()
        waitFor(hasTestTag("detailPage"))
    }

    @Test
    fun eventHistoryFiltersByVehicleAndOpensTheBatteryAtTheEvent() {
        overview()
        tag("liveTab3").tap()
        waitText("R-16002 • SOC")
        tag("historySearch").performTextInput("CAR-102")
        waitText("R-16002 • SOC")
        // After filtering by CAR-102, no row mentions a battery whose code starts with R-15.
        assertTrue(compose.onAllNodes(hasText("R-15", substring = true)).fetchSemanticsNodes().isEmpty())
        node("R-16002 • SOC").tap()
        // A battery opened from history shows its readings around the event time.
        waitText("Around the event at")
    }

    @Test
    fun vehiclesListTheirBatteriesAndOpenOne() {
        overview()
        tag("liveTab1").tap()
        waitFor(hasTestTag("vehicle_CAR-102"))
        // Matched as a substring of the vehicle card's text.
        waitText("NMC · 15000 mAh · 14 days")
        node("R-16002").tap()
        waitFor(hasTestTag("detailPage"))
    }
}
