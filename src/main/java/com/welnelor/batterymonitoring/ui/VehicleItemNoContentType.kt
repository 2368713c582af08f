package com.welnelor.batterymonitoring.ui

// Default content type: none for every item
internal val VehicleItemNoContentType = { _: Any? ->
    null
}
