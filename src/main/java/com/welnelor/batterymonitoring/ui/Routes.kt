/*
 * Navigation route names; detail fills the batteryNo placeholder of DETAIL.
 */
package com.welnelor.batterymonitoring.ui

object Routes {
    const val LOGIN = "login"
    const val DASHBOARD = "dashboard"
    const val LIST = "batteries"
    const val DETAIL = "battery/{batteryNo}"
    fun detail(batteryNo: String): String = "battery/$batteryNo"
}
