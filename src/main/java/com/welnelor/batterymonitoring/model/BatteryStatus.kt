/*
 * Battery operating states, each with a fixed English label that is never translated.
 */
package com.welnelor.batterymonitoring.model

enum class BatteryStatus(val label: String) {
    CHARGE("Charge"),
    DISCHARGE("Discharge"),
    STANDBY("Standby"),
    OFF("Off")
}
