/*
 * Turns a per-vehicle content-type function into the index-based form a lazy list expects.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.Vehicle

internal class VehicleItemContentType(
    private val contentType: (Vehicle) -> Any?,
    private val items: List<Vehicle>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
