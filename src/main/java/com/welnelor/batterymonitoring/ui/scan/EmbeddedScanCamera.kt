/*
 * Camera whose result is pushed in through decoded. start only stores the success callback, and
 * decoded clears it before invoking, so each start delivers at most one code.
 */
package com.welnelor.batterymonitoring.ui.scan

internal class EmbeddedScanCamera : ScanCamera {
    private var success: ((String) -> Unit)? = null

    override fun start(onSuccess: (String) -> Unit, onCancel: () -> Unit, onFailure: () -> Unit) {
        success = onSuccess
    }

    fun decoded(code: String) {
        val callback = success
        success = null
        callback?.invoke(code)
    }

    override fun stop() {
        success = null
    }
}
