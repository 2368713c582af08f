/*
 * Adapts clearing the view model's exchange feedback into a plain callback.
 */
package com.welnelor.batterymonitoring.ui

internal class LiveAppClearExchangeFeedbackAction(private val vm: LiveViewModel) : () -> Unit {
    override fun invoke() {
        vm.clearExchangeFeedback()
    }
}
