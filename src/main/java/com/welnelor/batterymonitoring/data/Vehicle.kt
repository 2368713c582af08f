/*
 * Pairs a vehicle name with a shop name.
 */
package com.welnelor.batterymonitoring.data

data class Vehicle(val name: String, val shop: String)
