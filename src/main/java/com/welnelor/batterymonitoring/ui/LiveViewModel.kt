/*
 * Runs the signed-in battery monitoring screens. It restores or creates a server session, loads
 * the mapping, latest readings, config, abnormal events and the notification feed into Compose
 * state, and submits battery exchanges. Restore, login, refresh, pending checks, exchanges and
 * history-window changes run inside one Mutex. Battery detail loads and admin alert settings run
 * outside it and use generation counters or a busy flag instead. Most read failures pass through
 * failedRead, which turns 401 into sign-out and 403 into a blocked but connected state. Exchanges
 * save their request ID before sending, so resolvePending can later settle them by looking up the
 * receipt.
 */
package com.welnelor.batterymonitoring.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.welnelor.batterymonitoring.BetaServer
import com.welnelor.batterymonitoring.alerts.BatteryAlertNotifier
import com.welnelor.batterymonitoring.alerts.NotificationAcknowledgement
import com.welnelor.batterymonitoring.alerts.PushRegistration
import com.welnelor.batterymonitoring.data.AbnormalEvent
import com.welnelor.batterymonitoring.data.AlertSettings
import com.welnelor.batterymonitoring.data.ApiFailure
import com.welnelor.batterymonitoring.data.AppUpdate
import com.welnelor.batterymonitoring.data.BatteryHistory
import com.welnelor.batterymonitoring.data.ExchangeResult
import com.welnelor.batterymonitoring.data.LiveBattery
import com.welnelor.batterymonitoring.data.LiveRepository
import com.welnelor.batterymonitoring.data.LiveSession
import com.welnelor.batterymonitoring.data.Mapping
import com.welnelor.batterymonitoring.data.MappingEvent
import com.welnelor.batterymonitoring.data.MobileConfig
import com.welnelor.batterymonitoring.data.MobileRepository
import com.welnelor.batterymonitoring.data.PendingExchange
import com.welnelor.batterymonitoring.data.UpdateRepository
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.updates.InstalledVersion
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns one server session. A mutex serializes server reads and exchanges so
 * they do not race with each other.
 */
class LiveViewModel(
  application: Application,
  private val createRepository: () -> MobileRepository,
  private val liveServices: Boolean = false,
) : AndroidViewModel(application) {
  /**
   * Holds the last username and each user's pending exchange as JSON under "pending_<username>".
   */
  private val prefs = application.getSharedPreferences("battery_app_state", Context.MODE_PRIVATE)
  /**
   * Stores, per user and lowercased shop, the highest abnormal-event ID and notification ID
   * already seen, so later polls can tell new items from old.
   */
  private val alertsPrefs = application.getSharedPreferences("battery_alert_state", Context.MODE_PRIVATE)
  private val gson = Gson()
  /**
   * Built once from the injected factory; the secondary constructor supplies a LiveRepository, and
   * callers of the primary constructor can pass their own.
   */
  private var repo: MobileRepository = createRepository()
  private val mutex = Mutex()
  /**
   * Each counter is raised whenever its load is superseded or cleared, and a load writes its
   * result only if the counter still equals the value it captured at start.
   */
  private var detailGeneration = 0
  private var historyGeneration = 0
  /**
   * The coroutine loading the open battery detail; it is cancelled when another battery opens, the
   * detail closes or data is reset.
   */
  private var detailJob: Job? = null

  var session by mutableStateOf<LiveSession?>(null); private set
  var batteries by mutableStateOf<List<LiveBattery>>(emptyList()); private set
  var abnormalEvents by mutableStateOf<List<AbnormalEvent>>(emptyList()); private set
  var mapping by mutableStateOf(Mapping(emptyList(), emptyList())); private set
  var config by mutableStateOf(MobileConfig()); private set
  var busy by mutableStateOf(false); private set
  // A background refresh is tracked apart from busy, so it does not block
  // user actions.
  var refreshing by mutableStateOf(false); private set
  // True until the first session restore finishes.
  var restoringSession by mutableStateOf(true); private set
  /**
   * Set only by a failed restore that left no session and was not a 401, so the sign-in screen can
   * offer a retry instead of a fresh login.
   */
  var restoreRetry by mutableStateOf(false); private set
  // True after a 403. Transport failures keep the signed-in session.
  var accessBlocked by mutableStateOf(false); private set
  /**
   * Set after any successful read and on 403; cleared by transport failures, 401, an unconfirmed
   * exchange and logout.
   */
  var connected by mutableStateOf(false); private set
  /**
   * message carries the last user-facing error or notice; refreshed is the ISO-8601 instant of the
   * last successful refreshData.
   */
  var message by mutableStateOf(""); private set
  var refreshed by mutableStateOf(""); private set
  /**
   * Refreshed on every refresh request, even one the guard rejects, and again after each
   * successful refreshData.
   */
  var now by mutableLongStateOf(System.currentTimeMillis()); private set
  var pushState by mutableStateOf(PushState.CONNECTING); private set
  var updateInfo by mutableStateOf<AppUpdate?>(null); private set
  var updateCheckMessage by mutableStateOf(""); private set
  var exchangeFeedback by mutableStateOf<ExchangeFeedback?>(null); private set
  var pendingExchange by mutableStateOf<PendingExchange?>(null); private set
  var selectedBattery by mutableStateOf<String?>(null); private set
  var detail by mutableStateOf<BatteryHistory?>(null); private set
  var detailEvents by mutableStateOf<List<MappingEvent>>(emptyList()); private set
  var detailLoading by mutableStateOf(false); private set
  var detailError by mutableStateOf(""); private set
  var mappingError by mutableStateOf(""); private set

  /**
   * The parameters of the last openBattery call; the anchor is "now" or "event", and detailAt is
   * blank unless the detail was opened from a notification.
   */
  var detailDays by mutableIntStateOf(1); private set
  var detailAnchor by mutableStateOf("now"); private set
  var detailAt by mutableStateOf(""); private set
  /**
   * The abnormal-event window in days; chooseHistoryDays accepts only 1, 7 or 30.
   */
  var historyDays by mutableIntStateOf(30); private set
  var historyLoading by mutableStateOf(false); private set
  var historyError by mutableStateOf(""); private set
  /**
   * The list and history filters have public setters; resetData puts them back to "" and "ALL".
   */
  var listQuery by mutableStateOf(""); var listFilter by mutableStateOf("ALL")
  var historyQuery by mutableStateOf(""); var historyStatus by mutableStateOf("ALL"); var historyMetric by mutableStateOf("ALL")
  /**
   * Written by every acceptAccount; empty when no name has been stored yet.
   */
  val lastUsername get() = prefs.getString("last_username", "").orEmpty()

  constructor(application: Application) : this(
    application = application,
    createRepository = { LiveRepository(BetaServer.url(application), application) },
    liveServices = true,
  )

  /**
   * Creates the notification channel, then starts a session restore straight away, which is why
   * restoringSession begins true.
   */
  init {
    BatteryAlertNotifier.ensureChannel(application)
    // Update checks run only in live builds.
    if (liveServices) checkUpdate("https://updates.example/")
    retryRestore()
  }

  var adminAlertSettings by mutableStateOf<AlertSettings?>(null); private set
  var adminAlertMessage by mutableStateOf(""); private set
  var adminAlertBusy by mutableStateOf(false); private set

  /**
   * Connection errors get a fixed text because the exception message would be technical; other
   * errors show their own message, or a generic retry text when it is null. An ApiFailure carrying
   * a server message therefore shows that message.
   */
  private fun explain(error: Exception): String = if (error is IOException) tr(
    "No connection. Your sign-in and entered codes are kept. Reconnect and retry.",
    "เชื่อมต่อไม่ได้ ข้อมูลเข้าสู่ระบบและรหัสที่กรอกยังอยู่ กรุณาต่อเน็ตแล้วลองใหม่",
  ) else error.message ?: tr(
    "The service is unavailable. Please retry.",
    "ระบบยังไม่พร้อม กรุณาลองใหม่",
  )

  /**
   * The generations are raised and the detail job cancelled before anything is cleared, so an
   * in-flight detail or event load cannot write old data back afterwards. Session, connection
   * state and message are left to the caller.
   */
  private fun resetData() {
    detailGeneration++; detailJob?.cancel(); historyGeneration++; batteries = emptyList(); abnormalEvents = emptyList(); mapping = Mapping(emptyList(), emptyList())
    adminAlertSettings = null; adminAlertMessage = ""
    selectedBattery = null; detail = null; detailEvents = emptyList()
    detailError = ""; mappingError = ""; detailLoading = false; historyLoading = false
    historyError = ""; config = MobileConfig(); refreshed = ""
    pendingExchange = null; exchangeFeedback = null
    listQuery = ""; listFilter = "ALL"
    historyQuery = ""; historyStatus = "ALL"; historyMetric = "ALL"
  }

  /**
   * Resets data only when a previous session existed and its username, role, shop or shop list
   * differ, so a first sign-in or a same-account restore keeps what is on screen. The stored
   * pending exchange is then reloaded. A missing or unparsable entry gives null. The entry is kept
   * only for the same username and, for USER accounts, only if its shop is one of the visible
   * shops, compared ignoring case. Other roles keep it whatever its shop.
   */
  private fun acceptAccount(account: LiveSession) {
    val changedAccount = session?.let {
      it.username != account.username || it.role != account.role ||
        it.shop != account.shop || it.shops != account.shops
    } == true
    if (changedAccount) resetData()
    session = account; accessBlocked = false
    prefs.edit().putString("last_username", account.username).apply()
    pendingExchange = runCatching {
      gson.fromJson(
        prefs.getString("pending_${account.username}", null),
        PendingExchange::class.java,
      )
    }.getOrNull()?.takeIf {
      it.username == account.username && (
        account.role != "USER" ||
          account.visibleShops.any { shop -> shop.equals(it.shop, true) }
        )
    }
  }

  /**
   * Cancellation is rethrown so that leaving the screen is not shown as an error. The message is
   * set before the status decides what else is reset.
   */
  private fun failedRead(error: Exception) {
    if (error is CancellationException) throw error; message = explain(error)
    // 401 ends the session; 403 blocks access but stays connected; any other
    // failure only marks the connection as down.
    when ((error as? ApiFailure)?.status) {
      // Clearing cookies makes the next restore start without the rejected session.
      401 -> { repo.clearCookies(); resetData(); session = null; restoreRetry = false; connected = false }
      403 -> { resetData(); accessBlocked = true; connected = true }
      else -> connected = false
    }
  }

  // A failed restore offers a retry unless a session exists or the server
  // answered 401.
  fun retryRestore() {
    if (busy) return
    viewModelScope.launch {
      restoringSession = true; restoreRetry = false; message = ""
      // The whole restore, first refresh and pending resolution hold the lock together, so no
      // refresh or exchange can interleave with the first load.
      try { mutex.withLock {
        val account = repo.restoreSession(); acceptAccount(account); connected = true
        // The account was just restored, so refreshData does not restore it again; resolvePending
        // settles an exchange left unconfirmed by an earlier run if its receipt now exists.
        refreshData(checkAccount = false); resolvePending()
      } }
      catch (e: Exception) {
        failedRead(e)
        // A 401 needs a new sign-in rather than a retry.
        restoreRetry = session == null && !(e is ApiFailure && e.status == 401)
      }
      finally { restoringSession = false }
    }
  }

  fun login(server: String, user: String, password: String) {
    // The busy flag is set before launching, so a second tap during a login returns at once.
    if (busy) return; busy = true
    viewModelScope.launch {
      message = ""; restoreRetry = false
      try {
        mutex.withLock {
          // Only the username is trimmed; the password is sent as typed.
          val login = repo.login(user.trim(), password); acceptAccount(login); connected = true
          refreshData(checkAccount = false); resolvePending()
        }
      }
      catch (e: Exception) { failedRead(e) }
      finally { busy = false }
    }
  }

  /**
   * Reloads mapping, latest readings, config, events, push state and the
   * notification feed for the current session.
   */
  private suspend fun refreshData(checkAccount: Boolean = true) {
    // With checkAccount the session is restored first, so a role or shop change on the server
    // resets local data through acceptAccount. Without a session the method returns quietly.
    // CHARGER accounts load only the mapping and config; readings, events and the feed are
    // skipped.
    if (checkAccount) acceptAccount(repo.restoreSession()); val account = session ?: return; mapping = repo.mapping()
    if (account.role != "CHARGER") batteries = repo.latest(mapping)
    now = System.currentTimeMillis()
    refreshed = Instant.ofEpochMilli(now).toString()
    connected = true
    // If the config can't be read, fall back to defaults with receipts for
    // ADMIN and GW; 401/403 still propagate.
    config = try { repo.config() } catch (error: Exception) {
      if (error is CancellationException) throw error
      if (error is ApiFailure && error.status in listOf(401, 403)) throw error
      MobileConfig(
        receipts = account.role in listOf("ADMIN", "GW"),
      )
    }

    // An event-load failure other than 401 or 403 shows as historyError and does not fail the
    // whole refresh.
    if (account.role != "CHARGER") try { loadEvents() } catch (error: Exception) {
      if (error is CancellationException) throw error
      if (error is ApiFailure && error.status in listOf(401, 403)) throw error
      historyError = explain(error)
    }
    // Config is set above because both steps read its flags. Push runs first because the feed
    // posts local notifications only while pushState is not READY.
    updatePush()
    loadNotificationFeed()
  }

  // User refreshes and foreground checks share one path; neither starts while
  // another action, refresh or restore is running.
  fun refresh() = refresh(automatic = false)

  fun foregroundRefresh() = refresh(automatic = true)

  // After a 403 the access panel retries through a manual refresh, which re-reads the account
  // and the mapping.
  fun retryMapping() = refresh()

  private fun refresh(automatic: Boolean) {
    now = System.currentTimeMillis()
    // The flags are checked on the main thread before the coroutine starts, so rapid repeated
    // calls start at most one refresh.
    if (busy || refreshing || restoringSession || session == null) return
    refreshing = true
    viewModelScope.launch {
      if (!automatic) message = ""
      try {
        // An automatic pass skips while another operation holds the mutex.
        if (automatic && mutex.isLocked) return@launch
        // A pending exchange is rechecked on every successful refresh; the message is cleared only
        // after the locked work succeeds.
        mutex.withLock { refreshData(); if (pendingExchange != null) resolvePending() }; message = ""
      } catch (error: Exception) { failedRead(error) }
      finally { refreshing = false }
    }
  }

  private suspend fun loadEvents() {
    // The generation is taken before the network call; if chooseHistoryDays or resetData raised it
    // meanwhile, the loaded list is dropped.
    val generation = ++historyGeneration; val loaded = repo.abnormalEvents(historyDays)
    if (generation != historyGeneration) return; abnormalEvents = loaded; historyError = ""
    // An empty list returns before the stored ID is touched.
    val account = session ?: return; val newest = loaded.maxOfOrNull { it.id } ?: return
    val key = "last_abnormal_id_${account.username}_${account.shop.lowercase(Locale.ROOT)}"
    // The stored ID only rises. With 41 stored, a newest ID of 45 writes 45, while a newest of 40
    // leaves 41.
    if (newest > alertsPrefs.getLong(key, -1L)) alertsPrefs.edit().putLong(key, newest).apply()
  }

  // Polls the notification feed; new items are shown locally only while push
  // is not ready.
  private suspend fun loadNotificationFeed() {
    val account = session ?: return
    if (!config.notificationFeed || account.role == "CHARGER") return
    val notifications = repo.notifications()
    val key = "last_alert_notification_${account.username}_${account.shop.lowercase(Locale.ROOT)}"
    // -1 means this user and shop have never been polled; the first poll then posts nothing and
    // only records the newest ID, so older alerts are not replayed.
    val lastSeen = alertsPrefs.getLong(key, -1L)
    val newest = notifications.maxOfOrNull { it.id } ?: return
    // With lastSeen 10 and IDs 9, 11 and 12, while push is not READY, IDs 11 and 12 are posted and
    // 12 is stored.
    if (liveServices && pushState != PushState.READY && lastSeen >= 0) notifications.filter { it.id > lastSeen }.forEach {
      BatteryAlertNotifier.notifyEvent(getApplication(), it.id, it.title, it.body, it.battery, it.at, account.username, "battery")
    }
    if (newest > lastSeen) alertsPrefs.edit().putLong(key, newest).apply()
  }

  fun loadAlertSettings() {
    // Only ADMIN accounts load the settings, and adminAlertBusy keeps loads and saves from
    // overlapping; the call runs outside the mutex.
    val account = session ?: return; if (account.role != "ADMIN" || adminAlertBusy) return
    adminAlertBusy = true; adminAlertMessage = ""
    viewModelScope.launch {
      try { adminAlertSettings = repo.alertSettings() } catch (error: Exception) {
        adminAlertMessage = explain(error)
      } finally { adminAlertBusy = false }
    }
  }

  fun saveAlertSettings(values: Map<String, Double>) {
    // Saving needs settings already loaded, because the request is built from them with the new
    // values and sent with the session's CSRF token.
    val account = session ?: return; val current = adminAlertSettings ?: return
    if (account.role != "ADMIN" || adminAlertBusy) return
    adminAlertBusy = true; adminAlertMessage = ""
    viewModelScope.launch {
      try {
        repo.saveAlertSettings(current.copy(values), account.csrf)
        // Settings and config are read again after the save, so the screen and the config flags
        // reflect what the server stored.
        adminAlertSettings = repo.alertSettings(); config = repo.config()
        adminAlertMessage = tr("Limits saved", "บันทึกเกณฑ์แล้ว")
      } catch (error: Exception) {
        adminAlertMessage = explain(error)
      } finally { adminAlertBusy = false }
    }
  }

  // Tapping a notification opens the battery detail when the current mapping
  // still places that battery in this account's scope.
  fun openNotification(id: Long, battery: String, at: String, recipient: String, kind: String) {
    val account = session ?: return
    // A blank recipient is accepted for any account.
    if (recipient.isNotBlank() && recipient != account.username) {
      message = tr("This notification belongs to another account.", "แจ้งเตือนนี้เป็นของบัญชีอื่น")
      return
    }
    if (kind == "source") {
      message = tr("Source data status notification", "แจ้งเตือนสถานะข้อมูลต้นทาง")
      return
    }
    if (account.role != "CHARGER" && mapping.batteries.any { it.battery == battery }) {
      // A notification carrying a time opens the one-day window anchored on that event; without
      // one it is anchored on now.
      openBattery(battery, days = 1, anchor = if (at.isBlank()) "now" else "event", at = at)
      // The open is acknowledged only in live builds.
      if (liveServices && id > 0) NotificationAcknowledgement.enqueue(
        getApplication(), id, "opened", account.username,
      )
    } else message = tr("This battery is no longer accessible.", "ไม่มีสิทธิ์ดูแบตลูกนี้แล้ว")
  }

  fun chooseHistoryDays(days: Int) {
    // Other day counts are ignored, and a load already running makes a new choice wait. The count
    // is stored before loading because loadEvents reads it.
    if (days !in listOf(1, 7, 30) || historyLoading) return
    historyDays = days; historyLoading = true
    viewModelScope.launch {
      // Holding the lock queues this load behind any refresh or exchange.
      try { mutex.withLock { loadEvents() } } catch (error: Exception) {
        if (error is CancellationException) throw error
        historyError = explain(error)
        // A 401/403 here concerns the session itself.
        if (error is ApiFailure && error.status in listOf(401, 403)) failedRead(error)
      } finally { historyLoading = false }
    }
  }

  /**
   * The checks run in this order: a CHARGER role or unsupported config, then notifications turned
   * off on the device, then a non-live build, which reports FAILED without registering. Called
   * from refreshData and retryPush.
   */
  suspend fun updatePush() {
    val account = session ?: return
    if (account.role == "CHARGER" || !config.pushSupported) { pushState = PushState.UNSUPPORTED; return }
    if (!BatteryAlertNotifier.enabled(getApplication())) { pushState = PushState.DISABLED; return }
    if (!liveServices) { pushState = PushState.FAILED; return }
    pushState = PushState.CONNECTING
    try {
      PushRegistration.register(repo, account)
      // Registration may return without configuring push; only a configured
      // registration counts as ready.
      pushState = if (PushRegistration.configured) PushState.READY else PushState.FAILED
    }
    catch (error: Exception) { if (error is CancellationException) throw error; pushState = PushState.FAILED }
  }

  fun retryPush() { viewModelScope.launch { updatePush() } }

  // Update checks run only in live builds.
  fun checkUpdate(server: String) {
    if (!liveServices) return
    viewModelScope.launch {
      updateCheckMessage = tr("Checking for updates…", "กำลังตรวจอัปเดต…")
      try {
        // A null result means no newer version than the installed one.
        updateInfo = UpdateRepository(server).newerThan(InstalledVersion.CURRENT_VERSION)
        updateCheckMessage = if (updateInfo == null)
          tr("You are up to date.", "เป็นเวอร์ชันล่าสุดแล้ว")
        else tr("An update is available.", "มีเวอร์ชันใหม่พร้อมอัปเดต")
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        updateCheckMessage = tr(
          "Could not check for updates. Please retry.",
          "ตรวจอัปเดตไม่ได้ กรุณาลองใหม่",
        )
      }
    }
  }

  fun openBattery(battery: String, days: Int = 1, anchor: String = "now", at: String = "") {
    // CHARGER accounts cannot open details.
    if (session?.role == "CHARGER") return
    selectedBattery = battery; detailDays = days; detailAnchor = anchor; detailAt = at
    // The cancelled job's finally sees a different generation, so it cannot clear detailLoading
    // for this new load.
    val generation = ++detailGeneration; detailJob?.cancel()
    detail = null; detailEvents = emptyList(); detailError = ""; mappingError = ""; detailLoading = true
    // Readings and then mapping history load outside the mutex; results of an
    // older generation are dropped.
    detailJob = viewModelScope.launch {
      try {
        val history = repo.history(battery, days, anchor, at)
        if (generation == detailGeneration) detail = history
        // Mapping history has its own failure handling, so readings stay visible next to a
        // mappingError.
        try {
          val events = repo.mappingHistory(battery)
          if (generation == detailGeneration) detailEvents = events
        } catch (error: Exception) {
          if (error is CancellationException) throw error
          if (generation == detailGeneration) mappingError = explain(error)
        }
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (generation == detailGeneration) detailError = explain(error)
        // A 401/403 is account state; other history failures stay local to
        // the detail view.
        if (error is ApiFailure && error.status in listOf(401, 403)) failedRead(error)
      } finally { if (generation == detailGeneration) detailLoading = false }
    }
  }

  /**
   * Opens with the defaults: a one-day window anchored on now.
   */
  fun selectBattery(battery: String) = openBattery(battery)

  fun closeBattery() {
    // Raising the generation drops any result still arriving; detailError and mappingError are not
    // cleared here.
    detailGeneration++; detailJob?.cancel(); selectedBattery = null; detail = null; detailEvents = emptyList(); detailLoading = false
  }

  private fun persistPending(value: PendingExchange?) {
    // Without a session nothing is written and the in-memory value is not changed either.
    val account = session ?: return
    // commit writes synchronously, so the request ID is on disk before the request is sent.
    if (value == null) prefs.edit().remove("pending_${account.username}").commit()
    else {
      if (!prefs.edit().putString("pending_${account.username}", gson.toJson(value)).commit()) {
        // Without the stored request ID a lost response could not be
        // recovered, so the exchange stops here.
        error("Check failed.")
      }
    }
    pendingExchange = value
  }

  private fun saved(result: ExchangeResult, car: String, battery: String) {
    // The stored request ID is removed before success is shown, so a later restore does not try to
    // resolve it again.
    persistPending(null)
    exchangeFeedback = ExchangeFeedback(true, car, battery, result.message, receipt = result.receipt)
    message = ""
  }

  private suspend fun resolvePending(): Boolean {
    val pending = pendingExchange ?: return false
    // A null receipt means the server has not confirmed the request yet, and the pending ID is
    // kept.
    val receipt = repo.receipt(pending.requestId) ?: return false
    // A receipt for another vehicle, battery or request throws and leaves the pending exchange in
    // place.
    if (receipt.vehicle != pending.vehicle || receipt.battery != pending.battery ||
      receipt.requestId != pending.requestId
    ) error(tr("The receipt does not match this exchange.", "ใบยืนยันไม่ตรงกับรายการนี้"))
    saved(ExchangeResult("", receipt), pending.vehicle, pending.battery); return true
  }

  fun checkPending() {
    if (busy) return; busy = true
    viewModelScope.launch {
      // Data is refreshed only when a receipt settled the exchange; otherwise the user is told to
      // check again before resending.
      try { mutex.withLock { if (resolvePending()) refreshData() else message = tr(
        "No confirmed receipt yet. Reconnect and check again before retrying.",
        "ยังไม่พบใบยืนยัน กรุณาต่อเน็ตแล้วตรวจผลก่อนส่งซ้ำ",
      ) } }
      catch (error: Exception) { failedRead(error) }
      finally { busy = false }
    }
  }

  /**
   * Only works when receipts are enabled. It resubmits the same vehicle and battery, so exchange
   * reuses the stored request ID instead of creating a new one.
   */
  fun retryPending() { val pending = pendingExchange ?: return; if (config.receipts) exchange(pending.vehicle, pending.battery) {} }
  fun clearExchangeFeedback() { exchangeFeedback = null; message = "" }

  /**
   * The request ID is created and persisted before the request is sent; if
   * the response is lost, recovery looks up that exact ID instead of
   * submitting a duplicate.
   */
  fun exchange(car: String, batt: String, onSuccess: () -> Unit) {
    // Returns silently while busy or blocked by a 403, or when no one is signed in.
    if (busy || accessBlocked) return
    val account = session ?: return
    // A pending exchange for a different vehicle or battery blocks new ones until it is resolved;
    // the same pair goes on with the existing request ID.
    val existing = pendingExchange; if (existing != null && (existing.vehicle != car || existing.battery != batt)) return
    busy = true
    viewModelScope.launch {
      exchangeFeedback = null; message = ""
      try { mutex.withLock {
        val pending = existing ?: PendingExchange(
          requestId = UUID.randomUUID().toString(), username = account.username,
          shop = mapping.vehicles.firstOrNull { it.name.equals(car, true) }?.shop ?: account.shop,
          vehicle = car, battery = batt,
        )
        persistPending(pending)
        try {
          val result = repo.exchange(car, batt, account.csrf, pending.requestId)
          // The pending entry is cleared and success feedback set before the caller's callback
          // runs.
          saved(result, car, batt)
          onSuccess()
        } catch (error: Exception) {
          if (error is CancellationException) throw error
          // A 4xx answer means the request was rejected, so the pending ID is
          // dropped; other failures keep it for recovery.
          if (error is ApiFailure && error.status in 400..499) {
            persistPending(null); throw error
          }
          // An error during recovery, including a receipt mismatch, counts as not recovered and
          // keeps the pending ID.
          val recovered = try { resolvePending() } catch (recoverError: Exception) {
            if (recoverError is CancellationException) throw recoverError
            false
          }
          if (!recovered) {
            // The first save may or may not have committed; keep the request
            // ID and ask for a check before retrying.
            connected = false
            message = tr(
              "Connection interrupted. The save result is unconfirmed. Check the reference before retrying.",
              "การเชื่อมต่อขาด ผลบันทึกยังไม่ยืนยัน กรุณาตรวจเลขอ้างอิงก่อนส่งซ้ำ",
            )
            // Leaving the lock here skips the refresh below, so the unconfirmed state stays on
            // screen.
            return@withLock
          }
          onSuccess()
        }
        // The exchange is already saved here, so a failed refresh only adds a warning to the
        // success feedback and does not report failure.
        try { refreshData() } catch (refreshError: Exception) {
          if (refreshError is CancellationException) throw refreshError
          connected = false; exchangeFeedback = exchangeFeedback?.copy(refreshWarning = tr(
            "Saved. Latest readings could not be refreshed.",
            "บันทึกแล้ว แต่โหลดข้อมูลล่าสุดไม่ได้",
          ))
        }
      } }
      catch (error: Exception) {
        if (error is CancellationException) throw error
        // Reaches here for 4xx rejections, a failed save of the request ID or a failed mapping
        // reload before sending; each is shown as failed feedback.
        exchangeFeedback = ExchangeFeedback(false, car, batt, explain(error))
        // Otherwise reload the mapping so the next attempt uses the server's
        // current state.
        if (error is ApiFailure && error.status in listOf(401, 403)) failedRead(error)
        else runCatching { mapping = repo.mapping() }
      }
      finally { busy = false }
    }
  }

  // Logout does not wait for the mutex; local state is cleared even if the
  // server call fails.
  fun logout() {
    if (busy) return; busy = true
    viewModelScope.launch {
      try {
        // Push is unregistered only in live builds, and any failure there is ignored so the server
        // logout still runs.
        session?.takeIf { liveServices }?.let { runCatching { PushRegistration.unregister(repo, it) } }
        repo.logout()
      }
      catch (error: Exception) { if (error is CancellationException) throw error }
      finally { repo.clearCookies(); resetData(); session = null; restoreRetry = false; connected = false; message = ""; busy = false }
    }
  }

}
