/*
 * Wraps vm.refresh as a no-argument function value.
 */
package com.welnelor.batterymonitoring.ui

internal class LiveAppRefreshAction(private val vm: LiveViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
