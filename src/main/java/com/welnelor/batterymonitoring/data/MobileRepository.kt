/*
 * Declares the suspending server operations the app relies on, from login and session restore
 * through battery data, exchanges, events and push tokens. Calls that change state take a csrf
 * string, and latest() needs a Mapping, which mapping() returns.
 */
package com.welnelor.batterymonitoring.data

interface MobileRepository {
    suspend fun config(): MobileConfig
    suspend fun login(user: String, password: String): LiveSession
    suspend fun restoreSession(): LiveSession
    suspend fun mapping(): Mapping
    suspend fun latest(mapping: Mapping): List<LiveBattery>
    suspend fun history(battery: String, days: Int, anchor: String = "now", at: String = ""): BatteryHistory
    suspend fun exchange(car: String, batt: String, csrf: String, reference: String? = null): ExchangeResult
    suspend fun receipt(reference: String): ExchangeReceipt?
    suspend fun mappingHistory(battery: String): List<MappingEvent>
    suspend fun abnormalEvents(days: Int = 30): List<AbnormalEvent>
    /**
     * Unless an implementation overrides them, both alert-settings calls fail with ApiFailure 403,
     * notifications() returns an empty list and acknowledge() does nothing.
     */
    suspend fun alertSettings(): AlertSettings = throw ApiFailure(403, "Admin access required")
    suspend fun saveAlertSettings(settings: AlertSettings, csrf: String) {
        throw ApiFailure(403, "Admin access required")
    }
    suspend fun notifications(): List<AppNotification> = emptyList()
    suspend fun acknowledge(id: Long, action: String, token: String, csrf: String) = Unit
    suspend fun pushToken(action: String, token: String, csrf: String)
    suspend fun logout()
    fun clearCookies()
}
