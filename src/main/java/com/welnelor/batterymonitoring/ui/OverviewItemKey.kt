/*
 * Maps a list index to the key computed from the battery at that index.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.LiveBattery

private class OverviewItemKey(
    private val key: (LiveBattery) -> Any,
    private val items: List<LiveBattery>,
) : (Int) -> Any {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(index: Int) = key(items[index])
}
