/*
 * Enumerates six operating states, from CHARGING and WORKING to RELAY_ERROR and UNKNOWN.
 */
package com.welnelor.batterymonitoring.data

enum class Operation {
    CHARGING,
    WORKING,
    STANDBY,
    OFFLINE,
    RELAY_ERROR,
    UNKNOWN,
}
