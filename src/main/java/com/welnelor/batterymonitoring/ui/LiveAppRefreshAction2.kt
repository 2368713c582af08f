package com.welnelor.batterymonitoring.ui

/**
 * Behaves the same as LiveAppRefreshAction, calling vm.refresh() on each invoke.
 */
private class LiveAppRefreshAction2(private val vm: LiveViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
