package com.welnelor.batterymonitoring.ui

// Default content type: none for every item
internal val VehicleItemNoKey = { _: Any? ->
    null
}
