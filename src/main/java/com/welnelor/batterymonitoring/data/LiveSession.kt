/*
 * Holds a signed-in user's session; visibleShops falls back to the single shop when shops is
 * empty.
 */
package com.welnelor.batterymonitoring.data

data class LiveSession(val username:String, val role:String, val csrf:String, val shop:String="", val shops:List<String> = emptyList()) { val visibleShops get() = shops.ifEmpty { listOfNotNull(shop.takeIf { it.isNotBlank() }) }; val shopLabel get() = visibleShops.joinToString(", ") }
