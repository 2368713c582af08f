package com.welnelor.batterymonitoring.ui

// Default content type: none for every item
private val VehicleItemNoKey = { _: Any? ->
    null
}
