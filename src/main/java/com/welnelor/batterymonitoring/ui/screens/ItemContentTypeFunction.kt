/*
 * Turns a per-battery content-type function into an index-based one by looking each index up in
 * the held list.
 */
package com.welnelor.batterymonitoring.ui.screens

import com.welnelor.batterymonitoring.model.Battery

internal class ItemContentTypeFunction(
    private val function: (Battery) -> Any?,
    private val list: List<Battery>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return function(list[index])
    }
}
