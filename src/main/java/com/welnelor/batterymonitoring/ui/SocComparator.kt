/*
 * Orders batteries by ascending soc using compareValues, which treats null as smallest.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.data.LiveBattery

private class SocComparator : Comparator<LiveBattery> {
    override fun compare(
        a: LiveBattery,
        b: LiveBattery,
    ) = compareValues(a.soc, b.soc)
}
