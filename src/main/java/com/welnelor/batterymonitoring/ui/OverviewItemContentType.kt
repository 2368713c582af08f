/*
 * Turns a per-battery content-type function into an index-based one by reading items at that
 * index.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.LiveBattery

private class OverviewItemContentType(
    private val contentType: (LiveBattery) -> Any?,
    private val items: List<LiveBattery>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
