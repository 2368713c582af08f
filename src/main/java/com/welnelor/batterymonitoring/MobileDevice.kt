/*
 * Gives this install a lasting random identity, attaches it with build and kiosk state to outgoing
 * requests, and queues device events for the server. Events live as a JSON array in private
 * preferences, capped at 100. sync reports them through LiveRepository, stores the returned name
 * and sync time, passes any policy to KioskPolicy, and drops events the server acknowledged. A
 * newer managed PIN from the server is applied and then reported once more. Synchronized methods
 * guard preference read-modify-write, syncLock runs one sync at a time, and statusRevision rises
 * when a sync round ends with no PIN update or after a PIN is applied.
 */
package com.welnelor.batterymonitoring

import android.content.Context
import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welnelor.batterymonitoring.data.LiveRepository
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/** Local device identity plus a queue of device events reported to the server. */
object MobileDevice {
    private const val PREFS = "battery_device"
    private val syncLock = Mutex()
    /**
     * Counter that observers watch; only its changes matter, not its value.
     */
    private val revision = MutableStateFlow(0)
    val statusRevision: StateFlow<Int> = revision.asStateFlow()
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Makes a random UUID and a 32-byte key as 64 hex characters on first use and commits both;
     * check throws if the commit fails. Synchronized so that two first calls cannot store
     * different pairs.
     */
    @Synchronized
    private fun installation(c: Context): Pair<String, String> {
        val p = prefs(c)
        val id = p.getString("installation_id", null) ?: UUID.randomUUID().toString()
        val key = p.getString("installation_key", null)
            ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        if (!p.contains("installation_id") || !p.contains("installation_key"))
            check(p.edit().putString("installation_id", id).putString("installation_key", key).commit())
        return id to key
    }

    /**
     * Falls back to the model plus the first 8 characters of the installation id until a sync
     * stores a server-given name.
     */
    fun name(c: Context) = prefs(c).getString("name", null) ?: "${Build.MODEL} · ${installation(c).first.take(8)}"
    /**
     * Empty string until the first sync has finished.
     */
    fun lastSync(c: Context) = prefs(c).getString("last_sync", "") ?: ""

    fun identify(c: Context, request: Request.Builder): Request.Builder {
        val (device, key) = installation(c)
        request.header("X-Battery-Device", device).header("X-Battery-Key", key)
            .header("X-Battery-Manufacturer", Build.MANUFACTURER.encode())
            .header("X-Battery-Model", Build.MODEL.encode())
            .header("X-Battery-Android", Build.VERSION.RELEASE.encode())
            .header("X-Battery-Version", "0.10.1")
            .header("X-Battery-Owner", KioskController.isOwner(c).toString())
            .header("X-Battery-Kiosk", KioskController.isActive(c).toString())
        return request
    }
    /**
     * URLEncoder form-encodes, so spaces become "+"; these become %20 instead, e.g. "Pixel 7"
     * becomes "Pixel%207". A literal "+" was already encoded as %2B, so it is not affected.
     */
    private fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    @Synchronized
    fun event(c: Context, action: String) {
        val p = prefs(c)
        // A missing or corrupt stored value starts a fresh queue.
        val array = runCatching { JsonParser.parseString(p.getString("events", "[]")).asJsonArray }
            .getOrDefault(JsonArray())
        // Drops the oldest events until 99 remain, so the queue holds at most 100 after the add.
        while (array.size() >= 100) array.remove(0)
        array.add(JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("action", action)
        })
        p.edit().putString("events", array.toString()).commit()
    }
    @Synchronized private fun events(c: Context) = runCatching {
        JsonParser.parseString(prefs(c).getString("events", "[]")).asJsonArray
    }.getOrDefault(JsonArray())

    @Synchronized private fun acknowledge(c: Context, ids: Set<String>) {
        val remaining = JsonArray()
        // Reads the stored queue again, so events queued during the report stay until a later
        // report acknowledges them.
        events(c).filterNot { ids.contains(it.asJsonObject.get("id").asString) }.forEach(remaining::add)
        prefs(c).edit().putString("events", remaining.toString()).commit()
    }

    /** Reports the device at most twice; a second report follows only after a newer managed PIN was applied. */
    suspend fun sync(c: Context): Unit = syncLock.withLock {
        val repository = LiveRepository(BetaServer.url(c), c)
        // At most two rounds: the second runs only after a newer PIN was applied.
        repeat(2) {
            val result = repository.reportDevice(KioskController.managedPinVersion(c), events(c))
            // Written asynchronously with apply, while event changes use commit.
            prefs(c).edit().putString("last_sync", Instant.now().toString()).apply()
            result.get("name")?.asString?.let { prefs(c).edit().putString("name", it).apply() }
            result.getAsJsonObject("policy")?.let { KioskPolicy.receive(c, it) }
            result.getAsJsonArray("acknowledged_events")?.map { it.asString }?.toSet()?.let { acknowledge(c, it) }
            val update = result.getAsJsonObject("pin_update")
            if (update == null) {
                revision.value++
                return@withLock
            }
            val newVersion = update.get("version").asInt
            // An equal or older version ends the sync without a revision bump.
            if (newVersion <= KioskController.managedPinVersion(c)) return@withLock
            KioskController.applyManagedPin(c, update.get("pin").asString, newVersion)
            revision.value++
        }
    }

    suspend fun authorizeUnlock(c: Context, code: String) {
        LiveRepository(BetaServer.url(c), c).authorizeDeviceUnlock(code)
    }
}
