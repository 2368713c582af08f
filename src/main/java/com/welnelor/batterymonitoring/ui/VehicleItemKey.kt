/*
 * Turns a per-vehicle key function into a key lookup by index over items.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.Vehicle

internal class VehicleItemKey(
    private val key: (Vehicle) -> Any,
    private val items: List<Vehicle>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
