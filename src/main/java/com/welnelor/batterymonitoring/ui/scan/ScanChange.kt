/*
 * Outcome of applying one scanned code: the new draft and an optional localized error.
 */
package com.welnelor.batterymonitoring.ui.scan

import com.welnelor.batterymonitoring.i18n.LocalizedText

data class ScanChange(val draft: ScanDraft, val error: LocalizedText? = null)
