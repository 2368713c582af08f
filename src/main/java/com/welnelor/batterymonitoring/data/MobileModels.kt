/*
 * Turns raw live battery readings into an operating state and a list of alerts. Timestamps go
 * through sourceMillis. fresh and webStatus reject readings more than five minutes ahead of now or
 * older than the stale window. alerts checks each fresh battery against relay and failure codes
 * and, when rules exist, against thresholds, then puts urgent alerts first.
 */
package com.welnelor.batterymonitoring.data

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

// Parses an offset timestamp, else a local one in Asia/Bangkok time; null if neither parses.
fun sourceMillis(value:String): Long? = runCatching { val n=value.trim().replace(' ','T'); runCatching { OffsetDateTime.parse(n).toInstant().toEpochMilli() }.getOrElse { LocalDateTime.parse(n).atZone(ZoneId.of("Asia/Bangkok")).toInstant().toEpochMilli() } }.getOrNull()
/**
 * Status is trimmed and lowercased before matching; anything unlisted, including an empty string,
 * maps to UNKNOWN.
 */
fun operation(raw:String): Operation = when(raw.trim().lowercase()) { "working","discharging","discharge" -> Operation.WORKING; "charging","charge" -> Operation.CHARGING; "standby" -> Operation.STANDBY; "offline","off" -> Operation.OFFLINE; "relay contact error","relay_error" -> Operation.RELAY_ERROR; "no_data" -> Operation.UNKNOWN; else -> Operation.UNKNOWN }

fun LiveBattery.fresh(now:Long, seconds:Int): Boolean { val t=sourceMillis(updated) ?: return false; return t<=now+300_000 && now-t<=seconds*1000L }
/**
 * With seconds=900, a reading stamped 16 minutes before now gives OFFLINE, and one stamped 6
 * minutes ahead gives UNKNOWN.
 */
fun LiveBattery.webStatus(now:Long, seconds:Int=900): Operation { val t=sourceMillis(updated) ?: return Operation.UNKNOWN; if(t>now+300_000) return Operation.UNKNOWN; if(now-t>seconds*1000L) return Operation.OFFLINE; return operation(status) }

fun alerts(batteries:List<LiveBattery>, rules:AlertRules?, now:Long, staleSeconds:Int): List<BatteryAlert> = buildList {
    batteries.filter { it.fresh(now,staleSeconds) }.forEach { battery ->
        if(battery.status.equals("Relay Contact Error",true)) add(BatteryAlert(battery,"RELAY",null,null,true,"CRITICAL"))
        val fault=battery.failureCode
        if(fault.isNotBlank() && fault !in listOf("0","00")) add(BatteryAlert(battery,"FAILURECODE",null,null,true,"CRITICAL"))
        // Without rules, a battery can only produce relay and failure-code alerts.
        val r=rules ?: return@forEach; val soc=battery.soc
        // With soc 20 and socCritical 10, a working battery at 8 gets a CRITICAL alert with
        // threshold 10, and one at 15 gets a LOW alert with threshold 20.
        if(operation(battery.status)==Operation.WORKING && soc!=null && soc<r.soc) add(BatteryAlert(battery,"SOC",soc,if(soc<r.socCritical) r.socCritical else r.soc,soc<r.socCritical,if(soc<r.socCritical) "CRITICAL" else "LOW"))
        battery.maxTemp?.let { if(it>r.temp) add(BatteryAlert(battery,"TEMP",it,if(it>r.tempCritical) r.tempCritical else r.temp,it>r.tempCritical,if(it>r.tempCritical) "CRITICAL" else "WARNING")) }
        battery.diffVolt?.let { if(it>r.diffVoltage) add(BatteryAlert(battery,"DIFFVOLT",it,if(it>r.diffVoltageCritical) r.diffVoltageCritical else r.diffVoltage,it>r.diffVoltageCritical,if(it>r.diffVoltageCritical) "CRITICAL" else "WARNING")) }
        battery.diffTemp?.let { if(it>r.diffTemperature) add(BatteryAlert(battery,"DIFFTEMP",it,r.diffTemperature)) }
    }
}.sortedByDescending { it.urgent }
