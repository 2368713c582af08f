/*
 * Camera contract the scan view model starts with result callbacks; stop does nothing unless
 * overridden.
 */
package com.welnelor.batterymonitoring.ui.scan

interface ScanCamera {
    fun start(onSuccess: (String) -> Unit, onCancel: () -> Unit, onFailure: () -> Unit)
    fun stop() = Unit
}
