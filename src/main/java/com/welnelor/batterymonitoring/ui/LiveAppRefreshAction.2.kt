package com.welnelor.batterymonitoring.ui

/**
 * A () -> Unit callback that calls vm.refresh() on each invoke.
 */
private class LiveAppRefreshAction(private val vm: LiveViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
