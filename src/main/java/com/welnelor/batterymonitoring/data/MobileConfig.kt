/*
 * Holds mobile settings, defaulting to a 900-second stale window with features off.
 */
package com.welnelor.batterymonitoring.data

data class MobileConfig(val rules:AlertRules?=null, val staleSeconds:Int=900, val pushSupported:Boolean=false, val receipts:Boolean=false, val available:Boolean=false, val notificationFeed:Boolean=false)
