/*
 * Talks to the battery monitoring server over HTTPS and maps its JSON replies into the app's data
 * types. The server URL is checked once in the constructor, and every call resolves its path
 * against that base. json runs each request on the IO dispatcher, turns non-2xx replies into
 * ApiFailure and parses the body. Session cookies sit in one list that the OkHttp cookie jar reads
 * and writes and that is mirrored into SharedPreferences, so a sign-in survives restarts.
 * restoreSession, reached directly or through login, records the role that history uses to choose
 * its endpoint.
 */
package com.welnelor.batterymonitoring.data

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welnelor.batterymonitoring.KioskPolicy
import com.welnelor.batterymonitoring.MobileDevice
import com.welnelor.batterymonitoring.i18n.AppLanguage
import com.welnelor.batterymonitoring.i18n.tr

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Matches the key case-insensitively; a missing key or a JSON null gives an empty string, so
 * callers never get null.
 */
fun JsonObject.string(key: String) =
    entrySet().firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.takeUnless { it.isJsonNull }?.asString.orEmpty()

/**
 * Goes through string, so numbers sent as text also parse; blank, non-numeric, NaN or infinite
 * values give null.
 */
fun JsonObject.number(key: String) = string(key).toDoubleOrNull()?.takeIf { it.isFinite() }

/**
 * Arguments are positional, so their order must follow Reading's constructor; the strings are the
 * server's JSON keys.
 */
private fun JsonObject.reading() = Reading(
    string("recordedAt"),
    number("soc"),
    number("maxTemperature"),
    number("diffVoltage"),
    number("diffTemperature"),
    number("totalVoltage"),
    number("capacity"),
    number("soh"),
    number("current")
)

/**
 * A missing released array becomes an empty list.
 */
private fun JsonObject.receipt() = ExchangeReceipt(
    string("id"),
    string("saved_at"),
    string("request_id"),
    string("vehicle"),
    string("battery"),
    getAsJsonArray("released")?.map { it.asString } ?: emptyList()
)

class LiveRepository(server: String, context: Context) : MobileRepository {
    private val base: HttpUrl
    private val appContext = context.applicationContext
    // Set by restoreSession; until then it is empty, which sends history to the mobile endpoint.
    private var rememberedRole: String = ""
    private val cookiePreferences = context.applicationContext.getSharedPreferences("battery_session", Context.MODE_PRIVATE)
    // Built from host and port, so cookies saved for one server are not loaded for another.
    private val cookieKey: String
    // Shared by the cookie jar and clearCookies; every change is written back through
    // persistCookies.
    private val cookies: MutableList<Cookie>

    init {
        val normalized = server.trim().trimEnd('/')
        val parsed = "$normalized/".toHttpUrl()
        require(parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty() &&
            parsed.encodedPath == "/" && parsed.query == null && parsed.fragment == null) {
            tr("Use the HTTPS server URL without a path or credentials.", "ใช้ URL HTTPS ของ Server โดยไม่ใส่ path หรือรหัสผ่าน")
        }
        base = parsed

        cookieKey = "cookies_${base.host}_${base.port}"
        // Stored cookie strings are parsed again against the base URL; unparsable or already
        // expired ones are dropped.
        cookies = (cookiePreferences.getStringSet(cookieKey, emptySet()) ?: emptySet())
            .mapNotNull { Cookie.parse(base, it) }
            .filter { it.expiresAt > System.currentTimeMillis() }
            .toMutableList()
    }

    // Only unexpired cookies are written, and apply saves them in the background.
    private fun persistCookies() = cookiePreferences.edit()
        .putStringSet(cookieKey, cookies.filter { it.expiresAt > System.currentTimeMillis() }.map { it.toString() }.toSet())
        .apply()

    // Redirects are not followed, so login sees the 302 itself. A whole call may take at most 40
    // s.
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            @Synchronized override fun saveFromResponse(url: HttpUrl, values: List<Cookie>) {
                // Each incoming cookie replaces any stored one with the same name, whatever its
                // domain or path, so each name is held once.
                values.forEach { cookie ->
                    cookies.removeAll { it.name == cookie.name }
                    cookies.add(cookie)
                }
                persistCookies()
            }
            @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val valid = cookies.filter { it.expiresAt > System.currentTimeMillis() }
                // Expired cookies are pruned and the smaller set is saved before the cookies
                // matching the URL are returned.
                if (valid.size != cookies.size) { cookies.retainAll(valid.toSet()); persistCookies() }
                return valid.filter { it.matches(url) }
            }
        })
        .build()

    private fun request(path: String): Request.Builder {
        val resolved = checkNotNull(base.resolve(path))
        return MobileDevice.identify(appContext, Request.Builder().url(resolved))
    }
    private suspend fun json(req: Request): JsonObject = withContext(Dispatchers.IO) {
        // The blocking execute runs on Dispatchers.IO, and use closes the response once the body
        // has been read.
        client.newCall(req).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Thai server messages are only shown when the app language is Thai
                val serverError = runCatching { JsonParser.parseString(body).asJsonObject.get("error").asString }
                    .getOrNull()
                    ?.takeIf { AppLanguage.code == "th" || it.none { character -> character.code in 0x0E00..0x0E7F } }
                val message = serverError ?: when (response.code) {
                    401, 403 -> tr(
                        "Access denied or your session expired. Sign in again.",
                        "สิทธิ์ไม่เพียงพอหรือ session หมดอายุ กรุณาเข้าสู่ระบบใหม่",
                    )
                    else -> tr(
                        "The server rejected the request (HTTP ${response.code}). Refresh and retry.",
                        "Server ตอบกลับ ${response.code}",
                    )
                }
                // Carries the status code, so history, mappingHistory and receipt can treat 404
                // specially.
                throw ApiFailure(
                    response.code,
                    message,
                )
            }
            // A successful reply that is not a JSON object, including an empty body, throws a
            // plain Exception rather than ApiFailure.
            try {
                JsonParser.parseString(body).asJsonObject
            } catch (error: Throwable) {
                throw Exception(tr("The server returned invalid data.", "รูปแบบข้อมูลจาก Server ไม่ถูกต้อง"))
            }
        }
    }

    override suspend fun login(user: String, password: String): LiveSession {
        withContext(Dispatchers.IO) {
            // Only a 302 counts as success, because redirects are not followed; a 200 page is
            // treated as a failure. Any session cookie arrives through the cookie jar.
            client.newCall(request("login").post(FormBody.Builder().add("username", user).add("password", password).build()).build())
                .execute().use { response ->
                    if (response.code != 302) {
                        throw ApiFailure(response.code, when (response.code) {
                            401, 403 -> tr("Incorrect username or password.", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
                            429 -> tr("Too many attempts. Please wait and retry.", "ลองหลายครั้งเกินไป กรุณารอสักครู่")
                            else -> tr("The sign-in service is unavailable. Please retry.", "ระบบเข้าสู่ระบบยังไม่พร้อม กรุณาลองใหม่")
                        })
                    }
                }
        }
        // The fresh cookie is then used to fetch the account and role.
        return restoreSession()
    }

    override suspend fun restoreSession(): LiveSession {
        val result = json(request("gateway/api/mobile-session").build())
        val role = result.string("role").also { rememberedRole = it }
        return result.account(role)
    }

    // A missing shops array gives an empty list.
    private fun JsonObject.account(role: String) = LiveSession(
        string("username"), role, string("csrf"), string("shop"),
        getAsJsonArray("shops")?.map { it.asString } ?: emptyList(),
    )

    override suspend fun mapping(): Mapping {
        val result = json(request("gateway/api/vehicle-mapping").build())
        return Mapping(
            result.getAsJsonArray("vehicles").map {
                val obj = it.asJsonObject; Vehicle(obj.string("car_no"), obj.string("shop"))
            },
            result.getAsJsonArray("batteries").map {
                val obj = it.asJsonObject
                // active defaults to true when the field is absent or JSON null.
                Assignment(obj.string("battery_no"), obj.string("vehicle"), obj.string("shop_user"), obj["active"]?.takeUnless { value -> value.isJsonNull }?.asBoolean ?: true,
                    obj.string("typeo"), obj.string("amp"), obj.string("du"), obj.string("duration_unit"), obj.string("checko"))
            },
        )
    }

    override suspend fun latest(mapping: Mapping): List<LiveBattery> {
        // Keyed by battery number; if a number appears twice, the later assignment wins.
        val assignments = mapping.batteries.associateBy { it.battery }
        val result = json(request("api/latest").build())
        // The assignment's shop and vehicle override the feed; a battery with no assignment shows
        // vehicle "Charge ST." and the feed's shopUser. Status is lowercased.
        val live = result.getAsJsonArray("items").map { item ->
            val obj = item.asJsonObject; val battery = obj.string("batteryNo"); val assignment = assignments[battery]
            LiveBattery(
                battery, assignment?.shop ?: obj.string("shopUser"), assignment?.vehicle ?: "Charge ST.",
                obj.string("batteryStatus").lowercase(), obj.number("soc"), obj.number("avgTemperature"), obj.number("maxTemperature"),
                obj.number("diffTemperature"), obj.number("batteryTotalVoltage"), obj.number("diffVoltage"), obj.number("inputVoltage"),
                obj.number("outputVoltage"), obj.string("stringCreatedTime"), obj.number("capacity"), obj.number("batteryCharge"),
                obj.string("failureCode"), obj.number("batteryElectricity"), assignment?.active ?: true,
                obj.string("batteryModel"), obj.number("capacityMah")?.toInt(),
            )
        }.distinctBy { it.no }
        val covered = live.map { it.no }.toSet()
        // Assigned batteries missing from the feed are appended with status no_data and null
        // readings, so every mapped battery appears once.
        return live + mapping.batteries.filter { it.battery !in covered }.map {
            LiveBattery(it.battery, it.shop, it.vehicle, "no_data", null, null, null, null, null, null, null, null, "", active = it.active)
        }
    }

    override suspend fun abnormalEvents(days: Int): List<AbnormalEvent> =
        json(request("mobile/api/abnormal-events?days=${days.coerceIn(1, 90)}").build())
            .getAsJsonArray("items").map { item ->
                val obj = item.asJsonObject
                // Ids that don't parse become 0. The value falls back from last_value to
                // start_value, then to their text forms, and the first non-blank one wins.
                AbnormalEvent(obj.string("id").toLongOrNull() ?: 0,
                    obj.string("deviceId").toLongOrNull() ?: 0,
                    obj.string("batteryNo"), obj.string("shopUser"), obj.string("metric"),
                    obj.string("cycle_status"), obj.string("start_time"), obj.string("last_time"),
                    obj.string("last_value").ifBlank { obj.string("start_value") }
                        .ifBlank { obj.string("last_value_text").ifBlank { obj.string("start_value_text") } },
                    obj.string("updates_count").toIntOrNull() ?: 0, obj.string("reset_reason"))
            }

    override suspend fun pushToken(action: String, token: String, csrf: String) {
        // Sends the app language along with action and token; the reply is parsed only so that
        // errors surface as exceptions.
        json(request("mobile/api/push-token").header("X-CSRF-Token", csrf)
            .post(JsonObject().apply { addProperty("action", action); addProperty("token", token); addProperty("language", AppLanguage.code) }.toString()
                .toRequestBody("application/json".toMediaType())).build())
    }

    // Sends the pin version, the events and the KioskPolicy report in one JSON body and returns
    // the server's reply unchanged.
    suspend fun reportDevice(pinVersion: Int, events: JsonArray): JsonObject =
        json(request("mobile/api/device")
            .post(JsonObject().apply { addProperty("pin_version", pinVersion); add("events", events); add("policy", KioskPolicy.report(appContext)) }.toString()
                .toRequestBody("application/json".toMediaType())).build())

    suspend fun authorizeDeviceUnlock(code: String) {
        val response = json(request("mobile/api/device/unlock")
            .post(JsonObject().apply { addProperty("code", code) }.toString()
                .toRequestBody("application/json".toMediaType())).build())
        // Any reply where ok is not true, including a missing field, is raised as a 403 refusal.
        if (response.get("ok")?.asBoolean != true) {
            throw ApiFailure(403, tr(
                "The server did not authorize the unlock.",
                "Server ไม่อนุญาตให้ปลดล็อก")
            )
        }
    }

    override suspend fun exchange(car: String, batt: String, csrf: String, reference: String?): ExchangeResult {
        // The reference is sent as request_id only when given; a reply without a receipt object
        // yields a null receipt.
        val result = json(request("gateway/api/vehicle-mapping").header("X-CSRF-Token", csrf)
            .post(JsonObject().apply { addProperty("action", "exchange"); addProperty("vehicle", car); addProperty("battery", batt); reference?.let { addProperty("request_id", it) } }.toString()
                .toRequestBody("application/json".toMediaType())).build())
        return ExchangeResult(result.string("message"), result.getAsJsonObject("receipt")?.receipt())
    }
    // Empties the shared cookie list and the stored copy, which ends the local session.
    override fun clearCookies() { synchronized(cookies) { cookies.clear(); persistCookies() } }

    override suspend fun logout() {
        // Cookies are cleared in finally, so the local sign-out happens even if the logout request
        // fails.
        try { withContext(Dispatchers.IO) { client.newCall(request("logout").post(FormBody.Builder().build()).build()).execute().close() } }
        finally { clearCookies() }
    }

    override suspend fun config(): MobileConfig {
        val result = json(request("mobile/api/config").build())
        val rulesJson = result.getAsJsonObject("rules")
        // When rules is present, the four base thresholds must be in it; the critical ones default
        // to 15.0, 54.9 and 0.199.
        val rules = rulesJson?.let {
            AlertRules(
                it.number("soc")!!, it.number("temp")!!, it.number("diff_voltage")!!, it.number("diff_temperature")!!,
                it.number("soc_critical") ?: 15.0, it.number("temp_critical") ?: 54.9,
                it.number("diff_voltage_critical") ?: 0.199,
            )
        }
        // Staleness defaults to 900 seconds and the feature flags default to false; the fifth
        // argument is always true.
        return MobileConfig(
            rules, result.string("stale_after_seconds").toIntOrNull() ?: 900,
            result.get("push_supported")?.asBoolean ?: false,
            result.get("receipts")?.asBoolean ?: false,
            true,
            result.get("notification_feed")?.asBoolean ?: false,
        )
    }


    // True only when the first event's id equals id; a missing array, a missing event or an
    // unparsable id gives false.
    suspend fun sourceNotificationCurrent(id: Long): Boolean =
        json(request("admin/api/battery-group-health").build())
            .getAsJsonArray("events")?.firstOrNull()?.asJsonObject?.string("id")?.toLongOrNull() == id

    override suspend fun notifications(): List<AppNotification> {
        val result = json(request("mobile/api/notifications?language=${AppLanguage.code}").build())
        // The language query parameter is sent along with the request.
        return result.getAsJsonArray("items").map { item ->
            val obj = item.asJsonObject
            AppNotification(obj.string("id").toLong(), obj.string("battery"), obj.string("measured_at"), obj.string("title"), obj.string("body"))
        }
    }

    override suspend fun acknowledge(id: Long, action: String, token: String, csrf: String) {
        json(request("mobile/api/notification-ack").header("X-CSRF-Token", csrf)
            .post(JsonObject().apply { addProperty("id", id); addProperty("action", action); addProperty("token", token) }
                .toString().toRequestBody("application/json".toMediaType())).build())
    }

    override suspend fun alertSettings(): AlertSettings {
        // Every entry under values is read as a double and kept under its key.
        val result = json(request("admin/api/alert-settings").build())
        return AlertSettings(
            result.getAsJsonObject("values").entrySet().associate { it.key to it.value.asDouble },
            result.string("revision").toInt(),
        )
    }

    override suspend fun saveAlertSettings(settings: AlertSettings, csrf: String) {
        json(request("admin/api/alert-settings").header("X-CSRF-Token", csrf)
            .post(JsonObject().apply {
                // Sends back the revision that alertSettings loaded, together with every value.
                addProperty("revision", settings.revision)
                add("values", JsonObject().apply { settings.values.forEach { (key, value) -> addProperty(key, value) } })
            }.toString().toRequestBody("application/json".toMediaType())).build())
    }

    override suspend fun history(battery: String, days: Int, anchor: String, at: String): BatteryHistory {
        // The USER role reads the user endpoint; any other role, including none remembered yet,
        // reads the mobile one.
        val path = if (rememberedRole == "USER") "user/api/battery-detail" else "mobile/api/battery-detail"
        val url = checkNotNull(base.resolve(path)).newBuilder()
            .addQueryParameter("batteryNo", battery)
            .addQueryParameter("days", days.toString())
            .addQueryParameter("anchor", anchor)
            .apply { if (at.isNotBlank()) addQueryParameter("at", at) }
            .build()
        val result = try {
            json(MobileDevice.identify(appContext, Request.Builder().url(url)).build())
        } catch (failure: ApiFailure) {
            // Only ADMIN and GW retry on a 404, against /api/battery-detail with the same query;
            // every other failure propagates.
            if (failure.status != 404 || rememberedRole !in listOf("ADMIN", "GW")) throw failure
            val fallbackUrl = url.newBuilder().encodedPath("/api/battery-detail").build()
            json(MobileDevice.identify(appContext, Request.Builder().url(fallbackUrl)).build())
        }
        // latest is null when the field is absent or JSON null.
        return BatteryHistory(battery, days, result.string("start"), result.string("end"),
            result.get("latest")?.takeUnless { it.isJsonNull }?.asJsonObject?.reading(),
            result.getAsJsonArray("items").map { it.asJsonObject.reading() }, anchor)
    }

    override suspend fun mappingHistory(battery: String): List<MappingEvent> {
        val url = checkNotNull(base.resolve("mobile/api/mapping-history")).newBuilder()
            .addQueryParameter("batteryNo", battery)
            .build()
        val result = try {
            json(MobileDevice.identify(appContext, Request.Builder().url(url)).build())
        } catch (failure: ApiFailure) {
            // A 404 is rethrown with a message about the server update; other failures pass
            // through unchanged.
            if (failure.status == 404) throw ApiFailure(
                404,
                tr(
                    "Mapping history needs the updated server. It has not been deployed yet.",
                    "ประวัติการจับคู่ต้องใช้ Server เวอร์ชันใหม่ ซึ่งยังไม่ Deploy",
                )
            ) else throw failure
        }
        return result.getAsJsonArray("items").map { item ->
            val obj = item.asJsonObject
            MappingEvent(
                obj.string("id"), obj.string("occurred_at"), obj.string("vehicle"),
                obj.string("battery"), obj.getAsJsonArray("released_batteries")?.map { it.asString } ?: emptyList(),
                obj.string("actor"), obj.string("client_device_name"),
                obj.string("action").ifBlank { "exchange" },
            )
        }
    }

    override suspend fun receipt(reference: String): ExchangeReceipt? {
        val url = checkNotNull(base.resolve("gateway/api/exchange-receipt")).newBuilder()
            .addQueryParameter("request_id", reference).build()
        return try {
            json(MobileDevice.identify(appContext, Request.Builder().url(url)).build())
                .getAsJsonObject("receipt").receipt()
        } catch (failure: ApiFailure) {
            // A 404 means there is no receipt for this reference, so null is returned; other
            // failures propagate.
            if (failure.status == 404) null else throw failure
        }
    }
}

