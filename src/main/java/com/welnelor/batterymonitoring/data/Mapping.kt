package com.welnelor.batterymonitoring.data

// Vehicles and their battery assignments.
data class Mapping(val vehicles:List<Vehicle>, val batteries:List<Assignment>)
