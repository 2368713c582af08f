/*
 * Key function that returns null for every item passed in.
 */
package com.welnelor.batterymonitoring.ui

private object OverviewItemDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
