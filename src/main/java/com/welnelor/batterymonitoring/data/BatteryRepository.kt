/*
 * Turns battery records from a Retrofit service into Battery models, or supplies a fixed demo list
 * instead. The service client is built lazily, so creating the repository does no network setup.
 * loadFromApi maps each returned record, filling missing fields with defaults and turning status
 * text into a BatteryStatus through parseStatus.
 */
package com.welnelor.batterymonitoring.data

import com.welnelor.batterymonitoring.model.Battery
import com.welnelor.batterymonitoring.model.BatteryStatus
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BatteryRepository {

    /**
     * Built once, on the first loadFromApi call; the interceptor logs each request and response at
     * BASIC level, and Gson converts JSON bodies.
     */
    private val api: BatteryApi by lazy {
        val log = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        Retrofit.Builder()
            .baseUrl("https://api.example/")
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(log)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BatteryApi::class.java)
    }

    /**
     * Suspends until the service call returns; nothing here catches its failures, so they reach
     * the caller.
     */
    suspend fun loadFromApi(): List<Battery> {
        // Missing fields get placeholders, so callers never see null; soc is converted to Int and
        // clamped, so 120 becomes 100 and -5 becomes 0.
        return api.latest().map { dto ->
            Battery(
                deviceId = dto.deviceId.orEmpty(),
                batteryNo = dto.batteryNo ?: "Unknown",
                shopUser = dto.shopUser ?: "Unknown",
                model = dto.model ?: "New",
                soc = dto.soc?.toInt()?.coerceIn(0, 100) ?: 0,
                batteryStatus = parseStatus(dto.batteryStatus),
                avgTemperature = dto.avgTemperature ?: 0.0,
                diffTemperature = dto.diffTemperature ?: 0.0,
                avgVoltage = dto.avgVoltage ?: 0.0,
                diffVoltage = dto.diffVoltage ?: 0.0,
                totalVoltage = dto.batteryTotalVoltage ?: 0.0,
                updatedTime = dto.stringCreatedTime ?: "-"
            )
        }
    }

    private fun parseStatus(value: String?): BatteryStatus {
        // Matching ignores case, so "Charging" maps to CHARGE; null or any unrecognised text falls
        // back to STANDBY.
        return when (value?.lowercase()) {
            "charge", "charging" -> BatteryStatus.CHARGE
            "discharge", "discharging" -> BatteryStatus.DISCHARGE
            "off" -> BatteryStatus.OFF
            else -> BatteryStatus.STANDBY
        }
    }

    /**
     * Hand-written batteries for use without the service; the arguments follow the Battery
     * constructor order.
     */
    fun demoData(): List<Battery> = listOf(
        Battery("DEV-001", "R-15479", "ALG2", "New", 82, BatteryStatus.CHARGE, 33.4, 2.1, 3.31, 0.04, 52.9, "12/09/2026 22:55"),
        Battery("DEV-002", "R-15621", "ALG2", "6S 12A", 47, BatteryStatus.DISCHARGE, 36.8, 4.2, 3.28, 0.08, 52.5, "12/09/2026 22:54"),
        Battery("DEV-003", "R-16002", "GW1", "8S 15A", 18, BatteryStatus.DISCHARGE, 41.2, 8.7, 3.19, 0.13, 51.0, "12/09/2026 22:53"),
        Battery("DEV-004", "R-16018", "GW2", "4S 6A", 8, BatteryStatus.DISCHARGE, 46.1, 11.4, 3.04, 0.17, 48.6, "12/09/2026 22:50"),
        Battery("DEV-005", "R-16225", "GW2", "New", 65, BatteryStatus.STANDBY, 31.7, 1.6, 3.30, 0.03, 52.8, "12/09/2026 22:48"),
        Battery("DEV-006", "R-16400", "GW1", "6S 12A", 53, BatteryStatus.OFF, 29.9, 1.2, 3.29, 0.02, 52.6, "12/09/2026 22:20")
    )
}
