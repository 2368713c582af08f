package com.welnelor.batterymonitoring.data

// One mapping change.
data class MappingEvent(val id:String, val at:String, val vehicle:String, val battery:String,
                        val released:List<String>, val actor:String, val device:String,
                        val action:String = "exchange",
)
