/*
 * Plain JUnit tests of functions in the data and scan packages, without Robolectric or UI. A fixed
 * now and the at helper build timestamps relative to it. battery builds a LiveBattery whose
 * defaults raise no alert, so each assertion changes a single field. The tests cover fresh and
 * webStatus with a 900 s window, alerts under AlertRules thresholds, and ScanFlow's code
 * normalising and its step-by-step checks of vehicle and battery codes against a Mapping.
 */
package com.welnelor.batterymonitoring

import com.welnelor.batterymonitoring.data.AlertRules
import com.welnelor.batterymonitoring.data.LiveBattery
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.data.Assignment
import com.welnelor.batterymonitoring.data.Operation
import com.welnelor.batterymonitoring.data.Vehicle
import com.welnelor.batterymonitoring.data.alerts
import com.welnelor.batterymonitoring.data.fresh
import com.welnelor.batterymonitoring.data.webStatus
import com.welnelor.batterymonitoring.ui.scan.ScanDraft
import com.welnelor.batterymonitoring.ui.scan.ScanFlow
import com.welnelor.batterymonitoring.ui.scan.ScanStep
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app rests on: freshness and status, alert severities, the swap's code checks. */
class RulesTest {
    private val now = Instant.parse("2026-12-16T03:00:00Z").toEpochMilli()
    /**
     * Negative seconds give a future time, e.g. at(-301) is 301 s after now.
     */
    private fun at(secondsAgo: Long) = Instant.ofEpochMilli(now - secondsAgo * 1000).toString()
    /**
     * The defaults (discharging, 50% charge, 30 degrees, 0.02 V spread, 60 s old, failure code
     * "0") stay inside the rules below, so a default battery raises nothing.
     */
    private fun battery(status: String = "discharging", soc: Double? = 50.0, maxTemp: Double? = 30.0, diffVolt: Double? = 0.02,
                        updated: String = at(60), failure: String = "0") =
        LiveBattery("R-1", "S", "CAR", status, soc, 30.0, maxTemp, 1.0, 52.0, diffVolt, null, null, updated, failureCode = failure)

    @Test
    fun freshnessAndStatus() {
        // A reading 60 s old is inside the 900 s window.
        assertTrue(battery().fresh(now, 900))
        // 901 s is just past the window.
        assertFalse(battery(updated = at(901)).fresh(now, 900))
        // A reading 301 s in the future is not fresh either.
        assertFalse(battery(updated = at(-301)).fresh(now, 900))
        assertFalse(battery(updated = "not a time").fresh(now, 900))
        assertEquals(Operation.WORKING, battery().webStatus(now))
        // A reading 1000 s old reads as OFFLINE, and one 400 s ahead as UNKNOWN.
        assertEquals(Operation.OFFLINE, battery(updated = at(1000)).webStatus(now))
        assertEquals(Operation.UNKNOWN, battery(updated = at(-400)).webStatus(now))
        assertEquals(Operation.RELAY_ERROR, battery(status = "Relay Contact Error").webStatus(now))
        // A local time without offset is read in Bangkok time.
        assertTrue(battery(updated = "2026-12-16 09:59:00").fresh(now, 900))
    }

    @Test
    fun alertSeverities() {
        val rules = AlertRules(soc = 20.0, temp = 45.0, diffVoltage = 0.15, diffTemperature = 5.0)
        fun one(b: LiveBattery) = alerts(listOf(b), rules, now, 900)
        // Charge of 18 under the 20 limit gives LOW; 10 crosses a lower limit of 15 and is urgent.
        assertEquals(listOf("LOW"), one(battery(soc = 18.0)).map { it.severity })
        assertEquals(15.0, one(battery(soc = 10.0)).single().limit!!, 0.0)
        assertTrue(one(battery(soc = 10.0)).single().urgent)
        // Charge alerts only while discharging.
        assertTrue(one(battery(status = "charging", soc = 10.0)).isEmpty())
        assertEquals("CRITICAL", one(battery(maxTemp = 55.0)).single().severity)
        assertEquals("WARNING", one(battery(diffVolt = 0.18)).single().severity)
        assertEquals(listOf("RELAY", "FAILURECODE"), one(battery(status = "Relay Contact Error", failure = "E1")).map { it.metric })
        // Stale readings raise nothing; without rules only relay and failure codes count.
        assertTrue(one(battery(soc = 5.0, updated = at(2000))).isEmpty())
        assertTrue(alerts(listOf(battery(soc = 5.0)), null, now, 900).isEmpty())
        // 0.17 V spread gives a warning and 60 degrees a critical one; the urgent alert comes
        // first, although its battery is listed second.
        val mixed = alerts(listOf(battery(diffVolt = 0.17), battery(maxTemp = 60.0)), rules, now, 900)
        assertTrue(mixed.first().urgent)
    }

    @Test
    fun swapCodeChecks() {
        // batteryCode trims, upper-cases and puts R- before bare digits; a code that already has a
        // dash is only upper-cased.
        assertEquals("R-12", ScanFlow.batteryCode(" r12 "))
        assertEquals("R-12", ScanFlow.batteryCode("12"))
        assertEquals("AB-7X", ScanFlow.batteryCode("ab-7x"))
        val mapping = Mapping(
            listOf(Vehicle("CAR-1", "S")),
            listOf(Assignment("R-1", "CAR-1", "S"), Assignment("R-2", "Charge ST.", "S"), Assignment("R-3", "Charge ST.", "S", active = false)),
        )
        // A blank entry, one of 101 characters and an unknown vehicle are each refused at the
        // vehicle step.
        assertTrue(ScanFlow.accept(ScanDraft(), " ", ScanStep.VEHICLE, mapping).error != null)
        assertTrue(ScanFlow.accept(ScanDraft(), "x".repeat(101), ScanStep.VEHICLE, mapping).error != null)
        assertTrue(ScanFlow.accept(ScanDraft(), "car-9", ScanStep.VEHICLE, mapping).error != null)
        val vehicle = ScanFlow.accept(ScanDraft(), "car-1", ScanStep.VEHICLE, mapping)
        assertNull(vehicle.error)
        assertEquals(ScanStep.BATTERY, vehicle.draft.step)
        // R-1 is assigned to CAR-1 rather than Charge ST., and R-3 is at Charge ST. but inactive.
        assertTrue(ScanFlow.accept(vehicle.draft, "1", ScanStep.BATTERY, mapping).error!!.english.contains("must be at Charge ST."))
        assertTrue(ScanFlow.accept(vehicle.draft, "3", ScanStep.BATTERY, mapping).error!!.english.contains("Inactive"))
        // A battery scanned before any vehicle is refused.
        assertTrue(ScanFlow.accept(ScanDraft(), "2", ScanStep.BATTERY, mapping).error!!.english.contains("vehicle first"))
        // R-2 is active at Charge ST., so the draft moves on to REVIEW.
        val ready = ScanFlow.accept(vehicle.draft, "2", ScanStep.BATTERY, mapping)
        assertEquals(ScanStep.REVIEW, ready.draft.step)
        assertTrue(ScanFlow.selection(ready.draft, mapping).ready)
        // Back from review returns the draft to the battery step.
        assertEquals(ScanStep.BATTERY, ScanFlow.back(ready.draft).step)
    }
}
