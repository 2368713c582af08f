/*
 * Declares Retrofit suspend endpoints for the latest battery readings, shop names and battery
 * numbers.
 */
package com.welnelor.batterymonitoring.data

import retrofit2.http.GET
import retrofit2.http.Query

interface BatteryApi {
    @GET("api/latest")
    suspend fun latest(): List<BatteryDto>

    @GET("api/shops")
    suspend fun shops(): List<String>

    /**
     * Retrofit drops a null shopUser from the query, so no shop filter is sent.
     */
    @GET("api/batterynos")
    suspend fun batteryNumbers(@Query("shopUser") shopUser: String? = null): List<String>
}
