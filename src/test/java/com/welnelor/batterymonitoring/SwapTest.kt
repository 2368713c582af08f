/*
 * Exercises the battery swap as GW in shop GW1 and, in ChargerTest, the CHARGER view limited to
 * the swap screen. Codes reach the scan screen in two ways. With the camera, the test grants the
 * permission, waits for the camera-unavailable message and feeds the code to
 * BatteryScanViewModel.decoded. Otherwise it types the code into the manual dialog. Each test then
 * reads LiveViewModel's mapping, pendingExchange and exchangeFeedback to check that state moved,
 * not only the text on screen.
 */
package com.welnelor.batterymonitoring

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.welnelor.batterymonitoring.stubs.StubDevice
import com.welnelor.batterymonitoring.stubs.StubServer
import com.welnelor.batterymonitoring.ui.LiveViewModel
import com.welnelor.batterymonitoring.ui.scan.BatteryScanViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The battery swap as GW (shop GW1): scanned codes and their checks, review, save, receipt, recovery. */
@RunWith(RobolectricTestRunner::class)
class SwapTest : AppTest() {
    override val account = "gw"

    /** The user allows what the app asks for, as a phone shows it, until it has [permission]. */
    private fun allow(permission: String) {
        // Each round answers one started request and checks again, so requests for other
        // permissions that come first are also allowed along the way.
        while (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            StubDevice.allowPermissions(compose.activity, startedForResult())
        }
    }

    /** The camera decodes [code] once the screen has started it; the user allows the camera when asked. */
    private fun scan(code: String) {
        tag("primaryScanAction").tap()
        allow(Manifest.permission.CAMERA)
        // Robolectric's phone has no camera: the view is composed and its binding fails.
        waitText("Camera unavailable. Retry or enter manually.")
        // The code is handed over only after the failure message, because only then has the screen
        // started scanning.
        viewModel<BatteryScanViewModel>().decoded(code)
    }

    private fun openSwap() {
        waitText("gw · GW · GW1")
        // The notification permission is granted first, so its request is answered before the
        // camera's.
        allow(Manifest.permission.POST_NOTIFICATIONS)
        tag("liveTab4").tap()
        waitFor(hasTestTag("batteryScanScreen"))
    }

    @Test
    fun swapMovesTheBatteriesAndShowsTheReceipt() {
        openSwap()
        // Lower-case car-202 is accepted, so vehicle codes are matched regardless of case; bare
        // numbers such as 17002 are taken as the battery R-17002.
        scan("car-101")
        waitText("is not in your accessible vehicle list")
        scan("car-202")
        waitText("Scan the new battery")
        // 17003 is refused because, as the final mapping shows, it sits in CAR-202 and not at
        // Charge ST.
        scan("17003")
        waitText("must be at Charge ST.")
        scan("17002")
        waitFor(hasTestTag("reviewBattery"))
        // R-17003 is the battery leaving CAR-202. After the save it goes to Charge ST. and R-17002
        // takes its place, which the settle below waits for.
        waitText("R-17003")
        tag("primaryScanAction").tap()
        waitText("Saved • ready for the next vehicle")
        waitText("Receipt #")
        settle {
            viewModel<LiveViewModel>().mapping.batteries
                .associate { it.battery to it.vehicle }.let { it["R-17002"] == "CAR-202" && it["R-17003"] == "Charge ST." }
        }
        // A saved swap clears the draft's vehicle, ready for the next one.
        assertEquals("", viewModel<BatteryScanViewModel>().draft.vehicle)
    }

    @Test
    fun lostAnswerIsRecoveredByItsReference() {
        openSwap()
        scan("CAR-203")
        waitText("Scan the new battery")
        scan("R-17005")
        waitFor(hasTestTag("reviewBattery"))
        // While LOST names the host, the save ends without a confirmed answer, as the next message
        // shows.
        System.setProperty(StubServer.LOST, "app.example")
        tag("primaryScanAction").tap()
        waitText("Connection interrupted. The save result is unconfirmed.")
        // pendingExchange holds the unconfirmed save, and the same reference appears on screen.
        val reference = viewModel<LiveViewModel>().pendingExchange!!.requestId
        waitText(reference)
        // Sending the same request again keeps its reference; that answer is lost too.
        compose.onNode(hasText("Send same request again")).tap()
        settle { !viewModel<LiveViewModel>().busy }
        // The retry must reuse the requestId; the final check that CAR-203 holds exactly one new
        // battery depends on it.
        assertEquals(reference, viewModel<LiveViewModel>().pendingExchange!!.requestId)
        System.clearProperty(StubServer.LOST)
        // Once answers reach the app again, checking the receipt by reference resolves the pending
        // exchange: pendingExchange is cleared and the receipt carries the same requestId.
        tag("checkReceipt").tap()
        waitText("Saved • ready for the next vehicle")
        assertFalse(shows("Check the previous save"))
        assertEquals(null, viewModel<LiveViewModel>().pendingExchange)
        assertEquals(reference, viewModel<LiveViewModel>().exchangeFeedback!!.receipt!!.requestId)
        // The vehicle got the new battery once.
        settle { viewModel<LiveViewModel>().mapping.batteries.filter { it.vehicle == "CAR-203" }.map { it.battery } == listOf("R-17005") }
    }

    /** Types [code] into the open manual dialog and applies it. */
    private fun type(code: String) {
        waitFor(hasTestTag("manualCode"))
        replaceText("manualCode", code)
        compose.onNode(hasText("Apply")).tap()
    }

    @Test
    fun typedCodesReachTheReview() {
        openSwap()
        tag("manualScanInput").tap()
        type("CAR-101")
        // The dialog stays open with the check's message.
        waitText("is not in your accessible vehicle list")
        type("car-201")
        waitText("Scan the new battery")
        // The charging battery is read from the mapping, not written into the test. It is typed
        // without its R- prefix, and the review must show the full code.
        val charging = viewModel<LiveViewModel>().mapping.batteries.first { it.vehicle == "Charge ST." }.battery
        tag("manualScanInput").tap()
        type(charging.removePrefix("R-"))
        waitFor(hasTestTag("reviewBattery"))
        waitText(charging)
    }
}

/** A CHARGER account sees only the swap screen. */
@RunWith(RobolectricTestRunner::class)
class ChargerTest : AppTest() {
    override val account = "charger"

    @Test
    fun chargerSeesOnlyTheSwapScreen() {
        waitText("charger · CHARGER · ALG2")
        waitFor(hasTestTag("batteryScanScreen"))
        assertFalse(shows("Overview"))
        // Counting nodes with the first tab's tag gives zero only if the tab is absent, not merely
        // not yet drawn.
        assertEquals(0, compose.onAllNodes(hasTestTag("liveTab0")).fetchSemanticsNodes().size)
        waitFor(hasText("Battery swap"))
    }
}
