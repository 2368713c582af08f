/*
 * Turns a per-battery key function into an index-based one by resolving each index against the
 * held list.
 */
package com.welnelor.batterymonitoring.ui.screens

import com.welnelor.batterymonitoring.model.Battery

internal class ItemKeyFunction(
    private val function: (Battery) -> Any,
    private val list: List<Battery>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return function(list[index])
    }
}
