/*
 * Holds both translations so that resolve picks one when it is called.
 */
package com.welnelor.batterymonitoring.i18n

data class LocalizedText(val english: String, val thai: String) {
    fun resolve(): String = tr(english, thai)
}
