/*
 * A key function that ignores its argument and always returns null.
 */
package com.welnelor.batterymonitoring.ui

class AlertItemDefaultKey : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? {
        return null
    }
}
