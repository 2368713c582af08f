/*
 * Serves as the root composable of the app shell, deciding which single screen to show: a
 * restoring spinner, the login page, admin alert settings, a full-screen history chart, or a
 * scaffold with top bar, bottom navigation and the page for the current tab. Navigation lives in
 * saveable flags (tab index, settings, vehicles, admin alert settings) whose MutableState holders
 * are handed to the top bar and menu items, so all of them change the same values. Side effects
 * request the notification permission, tint the system bars, poll the view model while the screen
 * is resumed, retry push registration, clear a finished scan draft and open a pending
 * notification. The smaller helpers draw the unconfirmed-exchange panel, find the hosting
 * Activity, turn notifications on and lay out the top bar and vehicle list.
 */
package com.welnelor.batterymonitoring.ui

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.welnelor.batterymonitoring.data.LiveSession
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryFull
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welnelor.batterymonitoring.NotificationRequest
import com.welnelor.batterymonitoring.alerts.BatteryAlertNotifier
import com.welnelor.batterymonitoring.alerts.NotificationPermission
import com.welnelor.batterymonitoring.i18n.AppLanguage
import com.welnelor.batterymonitoring.i18n.tr
import com.welnelor.batterymonitoring.ui.scan.BatteryScanScreen
import com.welnelor.batterymonitoring.ui.scan.BatteryScanViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reads all screen state from vm and scan, so recomposition follows their observable fields.
 * pollMillis sets the foreground refresh period, and kioskActive, onSignIn and onUpdateLater are
 * only passed on to the dialogs and pages that use them.
 */
@Composable
fun LiveApp(
    kioskActive: Boolean = false,
    onSignIn: () -> Unit = {},
    onUpdateLater: () -> Unit = {},
    notification: NotificationRequest? = null,
    onNotificationConsumed: () -> Unit = {},
    vm: LiveViewModel = viewModel(),
    scan: BatteryScanViewModel = viewModel(),
    pollMillis: Long = 60_000L
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The lifecycle state keys the permission and polling effects, so both restart whenever the
    // screen moves between states such as STARTED and RESUMED.
    val activeForPolling by lifecycle.currentStateAsState()
    // Tab indexes 0 to 4 line up with labels, shortLabels and icons. The tab and the page flags
    // are saveable so they outlive configuration changes, while the more menu and the language
    // picker use plain remember and close on recreation.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    val adminAlertState = rememberSaveable { mutableStateOf(false) }
    var adminAlertSettings by adminAlertState
    val settingsState = rememberSaveable { mutableStateOf(false) }
    var settings by settingsState
    val vehiclesState = rememberSaveable { mutableStateOf(false) }
    var vehicles by vehiclesState
    val moreMenuState = remember { mutableStateOf(false) }
    var moreMenu by moreMenuState
    val languageState = remember { mutableStateOf(false) }
    var languageMenu by languageState
    // Holds the versionCode of the update the user dismissed. Setting it back to 0 lets that
    // update's dialog show again.
    var dismissedUpdate by rememberSaveable { mutableIntStateOf(0) }
    val account = vm.session
    // Keyed on the account fields and the selected battery, so signing in as someone else or
    // picking another battery resets the expanded metric to null and closes the chart.
    var expanded by rememberSaveable(
        account?.username,
        account?.role,
        account?.shop,
        vm.selectedBattery
    ) { mutableStateOf<String?>(null) }
    // The CHARGER role gets no bottom bar and always lands on the scan page, whatever the tab
    // value is.
    val charger = account?.role == "CHARGER"
    // True only while the embedded camera is scanning on the scan page with no settings, battery
    // detail, pending exchange or access block in front of it. It switches to the dark container,
    // hides the bottom bar, connection strip and message line, and turns off light navigation-bar
    // icons.
    val cameraMode = scan.scanning && scan.usesEmbeddedCamera &&
        (charger || tab == 4) &&
        !settings && vm.selectedBattery == null &&
        vm.pendingExchange == null &&
        !vm.accessBlocked
    // Any scan in progress, typed vehicle or battery, or unconfirmed exchange counts as work to
    // protect. It holds back the update dialog and is passed to SettingsPage.
    val safeScanDraft = scan.scanning || scan.pendingCameraStep != null ||
        scan.draft.vehicle.isNotBlank() ||
        scan.draft.battery.isNotBlank() ||
        vm.pendingExchange != null
    // The callback ignores the granted result and retries push registration after every answer.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { vm.retryPush() }
    // Runs at each lifecycle change but launches the request only when RESUMED and
    // consumeInitialRequest returns true for this context.
    LaunchedEffect(activeForPolling) {
        if (activeForPolling == Lifecycle.State.RESUMED &&
            NotificationPermission.consumeInitialRequest(context)
        ) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Runs after every successful recomposition. Light status-bar icons are enabled for the login
    // screen and the expanded chart, and navigation-bar icons turn light only in camera mode.
    SideEffect {
        activity(context)?.let { activity ->
            val controller = WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView
            )
            controller.isAppearanceLightStatusBars = account == null || expanded != null
            controller.isAppearanceLightNavigationBars = !cameraMode
        }
    }
    // Restarts on every lifecycle change or change of user, and the coroutine is cancelled as soon
    // as the screen leaves RESUMED. Push is retried at once, then each refresh follows a full
    // delay. The floor keeps the period at 100 ms or more, so a pollMillis of 0 polls every 100
    // ms.
    LaunchedEffect(activeForPolling, account?.username) {
        if (activeForPolling != Lifecycle.State.RESUMED || account == null) return@LaunchedEffect
        vm.retryPush()
        while (isActive) {
            delay(pollMillis.coerceAtLeast(100))
            vm.foregroundRefresh()
        }
    }
    // Retries push registration whenever the app language or the signed-in user changes, but only
    // while someone is signed in.
    LaunchedEffect(AppLanguage.code, account?.username) {
        if (account != null) vm.retryPush()
    }
    // Keyed on the receipt's requestId, so it runs once per new receipt. The draft is cleared only
    // when the exchange succeeded and both the vehicle and the battery still match the draft, so
    // an edited draft survives.
    LaunchedEffect(vm.exchangeFeedback?.receipt?.requestId) {
        val feedback = vm.exchangeFeedback
        if (feedback?.success == true && feedback.vehicle == scan.draft.vehicle &&
            feedback.battery == scan.draft.battery
        ) scan.clear()
    }
    // Waits until a user is signed in and vm.refreshed is non-blank, so the notification opens
    // against loaded data. It then calls onNotificationConsumed.
    LaunchedEffect(notification, account?.username, vm.refreshed) {
        if (notification != null && account != null && vm.refreshed.isNotBlank()) {
            vm.openNotification(
                notification.id,
                notification.battery,
                notification.at,
                notification.recipient,
                notification.kind
            )
            onNotificationConsumed()
        }
    }
    // Drawn before any early return, so the language picker can also appear over the restoring and
    // login screens.
    if (languageMenu) LanguagePicker { languageMenu = false }
    // The update dialog is hidden while a scan draft exists, while vm is busy, or when this
    // versionCode was dismissed.
    val update = vm.updateInfo?.takeIf {
        it.versionCode != dismissedUpdate && !safeScanDraft && !vm.busy
    }
    update?.let {
        AppUpdateDialog(
            update = it,
            kioskActive = kioskActive,
            onUnlock = onUpdateLater,
            onDismiss = { dismissedUpdate = it.versionCode }
        )
    }
    // The early returns pick the screen in a fixed order: restoring, login, admin alert settings,
    // expanded chart, then the scaffold. Each return also skips the BackHandler below.
    if (vm.restoringSession) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(tr("Restoring your sign-in…", "กำลังกู้การเข้าสู่ระบบ…"))
            }
        }
        return
    }
    if (account == null) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The trailing callback resets dismissedUpdate to 0, so an update dismissed before
                // can be offered again.
                LiveLogin(vm, onSignIn) { dismissedUpdate = 0 }
            }
        }
        return
    }
    // The flag counts only for ADMIN. If it is left true under another role, the normal shell
    // shows instead.
    if (adminAlertSettings && account.role == "ADMIN") {
        AdminAlertSettingsPage(vm) { adminAlertSettings = false }
        return
    }
    // Shows the chart only with a selected battery, loaded detail and no access block. The !! on
    // vm.detail relies on this takeIf check.
    expanded?.takeIf { vm.selectedBattery != null && vm.detail != null && !vm.accessBlocked }
        ?.let { metric ->
            ExpandedHistoryChart(vm.detail!!, metric) { expanded = null }
            return
        }
    // Back closes the battery detail first, then settings, then the vehicle list, and otherwise
    // returns a non-charger to tab 0. On tab 0 with nothing open, the handler is disabled and the
    // system handles back.
    val backHandled = vm.selectedBattery != null || settings || vehicles ||
        (!charger && tab != 0)
    BackHandler(enabled = backHandled) {
        when {
            vm.selectedBattery != null -> vm.closeBattery()
            settings -> settings = false
            vehicles -> vehicles = false
            else -> tab = 0
        }
    }
    // labels, shortLabels and icons are index-aligned with the tab numbers used by the when below.
    val labels = listOf(
        tr("Overview", "ภาพรวม"),
        tr("Batteries", "แบตเตอรี่"),
        tr("Alerts", "แจ้งเตือน"),
        tr("History", "ประวัติ"),
        tr("Swap Batt", "เปลี่ยนแบต")
    )
    // Short labels are used below 360 dp width or above 1.15 font scale. For example, a 400 dp
    // screen at font scale 1.3 still gets the short labels.
    val compactNavigation =
        LocalConfiguration.current.screenWidthDp < 360 ||
            LocalDensity.current.fontScale > 1.15f
    val shortLabels = listOf(
        tr("Home", "ภาพรวม"),
        tr("Battery", "แบต"),
        tr("Alerts", "เตือน"),
        tr("Logs", "ประวัติ"),
        tr("Swap", "สแกน")
    )
    val icons = listOf(
        Icons.Rounded.Dashboard,
        Icons.Rounded.BatteryFull,
        Icons.Rounded.Notifications,
        Icons.Rounded.History,
        Icons.Rounded.QrCodeScanner
    )
    Scaffold(
        topBar = {
            Row(
                Modifier.topBarRow(3),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The bell closes the open pages and the battery detail. Charger and admin always
                // go to tab 2, while other roles toggle: from tab 2 to tab 1, otherwise to tab 2.
                AppTopBar(
                    onSignIn, account, settingsState, vehiclesState, vm, moreMenuState,
                    LiveAppMenuItems(charger, vehiclesState, settingsState, account, adminAlertState, vm, tabState, scan, moreMenuState, languageState),
                    onNotification = {
                        settings = false
                        vehicles = false
                        vm.closeBattery()
                        tab = if (charger || account.role == "ADMIN") 2 else if (tab == 2) 1 else 2
                    },
                    onSwitchRole = {
                        if (account.role == "ADMIN") {
                            // Switching role resets the shell to a clean overview: it closes the
                            // menu and pages, selects tab 0, closes the battery and calls
                            // scan.handleHardwareBack.
                            moreMenu = false
                            settings = false
                            vehicles = false
                            tab = 0
                            vm.closeBattery()
                            scan.handleHardwareBack()
                        }
                    },
                    scanMode = scan.scanning,
                    onSwitchCamera = scan::switchCameraDevice
                )
            }
        },
        bottomBar = {
            if (!cameraMode && !charger &&
                !settings && vm.selectedBattery == null
            ) {
                // The bar is shown only for non-charger roles outside camera mode, settings and
                // battery detail.
                NavigationBar(
                    Modifier.heightIn(min = 96.dp),
                    containerColor = Color.White
                ) {
                    // Item 1 opens the vehicle list and leaves tab unchanged, and it counts as
                    // selected while vehicles is true. BatteryListPage is reached through the
                    // overview filter or the bell instead. Every other item closes the vehicle
                    // list and selects its own index.
                    icons.forEachIndexed { index, icon ->
                        NavigationBarItem(
                            selected = (!vehicles && tab == index) || (index == 1 && vehicles),
                            onClick = {
                                if (index == 1) {
                                    vehicles = true
                                } else {
                                    vehicles = false
                                    tab = index
                                }
                            },
                            modifier = Modifier.testTag("liveTab$index"),
                            icon = { Icon(icon, labels[index]) },
                            label = {
                                Text(
                                    if (compactNavigation) shortLabels[index] else labels[index],
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (compactNavigation) FontWeight.Medium else null
                                )
                            }
                        )
                    }
                }
            }
        },
        containerColor = when {
            // The dark container is used only behind the embedded camera.
            cameraMode -> Color(0xFF081B24)
            else -> UiBackground
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The connection strip is hidden in camera mode.
            if (!cameraMode) ConnectionStrip(vm)
            when {
                // An access block replaces every page with a panel whose action retries the
                // mapping.
                vm.accessBlocked -> StatePanel(
                    tr("Access needs attention", "กรุณาตรวจสอบสิทธิ์"),
                    vm.message,
                    { vm.retryMapping() }
                )
                else -> {
                    // The message shows as red text except in camera mode or when an exchange is
                    // pending, because PendingPanel shows the message itself.
                    if (!cameraMode && vm.message.isNotBlank() &&
                        vm.pendingExchange == null
                    ) {
                        Text(
                            vm.message,
                            Modifier.fillMaxWidth().padding(12.dp),
                            color = UiDanger,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    when {
                        // Page precedence: battery detail, then settings, then the vehicle list,
                        // then the scan page, then the tab pages.
                        vm.selectedBattery != null -> DetailPage(vm) {
                            expanded = it
                        }
                        settings -> SettingsPage(
                            vm, kioskActive, safeScanDraft,
                            LiveAppEnableNotifications(context, permission, vm)
                        ) { dismissedUpdate = 0 }
                        vehicles && !charger -> VehicleListPage(vm)
                        // Chargers always get this branch. A pending exchange takes the place of
                        // the scanner until it is resolved.
                        charger || tab == 4 -> {
                            if (vm.pendingExchange != null) {
                                PendingPanel(vm)
                            } else BatteryScanScreen(
                                vm.mapping,
                                account.username,
                                vm.busy,
                                vm.exchangeFeedback,
                                LiveAppClearExchangeFeedbackAction(vm),
                                LiveAppRefreshAction(vm),
                                { vehicle, battery, onSaved ->
                                    vm.exchange(vehicle, battery, onSaved)
                                },
                                model = scan
                            )
                        }
                        // The first callback stores the chosen filter before switching to the
                        // battery tab. The second opens alerts and the third opens the vehicle
                        // list.
                        tab == 0 -> OverviewPage(
                            vm,
                            {
                                vm.listFilter = it
                                tab = 1
                            },
                            { tab = 2 },
                            { vehicles = true }
                        )
                        tab == 1 -> BatteryListPage(vm)
                        tab == 2 -> AlertsPage(vm)
                        else -> EventHistoryPage(vm)
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing when there is no pending exchange. Otherwise it shows the route, the request
 * reference and actions to confirm it.
 */
@Composable
private fun PendingPanel(vm: LiveViewModel) {
    val pending = vm.pendingExchange ?: return
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            tr(
                "Check the previous save",
                "ตรวจผลบันทึกก่อนหน้า"
            ),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "${pending.vehicle} ← ${pending.battery}",
            fontWeight = FontWeight.Bold
        )
        Text(
            tr(
                "Reference",
                "เลขอ้างอิง"
            ) + ": " + pending.requestId,
            style = MaterialTheme.typography.bodySmall
        )
        // Falls back to a fixed warning when vm has no message.
        Text(
            vm.message.ifBlank {
                tr(
                    "This exchange has not been confirmed. Check its receipt before starting another swap.",
                    "รายการนี้ยังไม่ยืนยัน กรุณาตรวจใบยืนยันก่อนเริ่มเปลี่ยนแบตครั้งใหม่"
                )
            }
        )
        // Both actions are disabled while vm is busy, and the progress bar below shows that state.
        Button(
            { vm.checkPending() },
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .testTag("checkReceipt"),
            !vm.busy
        ) {
            Text(
                tr(
                    "Check receipt",
                    "ตรวจใบยืนยัน"
                )
            )
        }
        // The resend action appears only when the config enables receipts.
        if (vm.config.receipts) OutlinedButton(
            { vm.retryPending() },
            Modifier.fillMaxWidth(),
            !vm.busy
        ) {
            Text(
                tr(
                    "Send same request again",
                    "ส่งรายการเดิมอีกครั้ง"
                )
            )
        }
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity. It returns null
 * for a context with none, in which case the callers skip the window tint or the rationale check.
 */
private fun activity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Turns alert notifications on: asks for the permission, or opens the app's notification settings. */
internal fun enableNotifications(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    vm: LiveViewModel
) {
    // On Android 13 and later without the permission: once a request has been made and the
    // rationale is not offered, it opens the app's notification settings. Otherwise it records the
    // request and asks again. runCatching swallows a failure to start the settings screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        if (
            NotificationPermission.wasRequested(context) &&
            activity(context)?.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS
            ) != true
        ) {
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    ).putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        context.packageName
                    )
                )
            }
        } else {
            NotificationPermission.markRequested(context)
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    } else if (!BatteryAlertNotifier.enabled(context)) {
        // Below Android 13, or with the permission granted, app notifications turned off send the
        // user to the same settings screen.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        context.packageName
                    )
            )
        }
    } else {
        // With notifications already allowed, it only retries push registration.
        vm.retryPush()
    }
}

/** The shell's top bar: back, the brand header, the alerts bell, the camera switch and the menu. */
@Composable
private fun RowScope.AppTopBar(
    onAdminTap: () -> Unit,
    account: LiveSession,
    settings: MutableState<Boolean>,
    vehicles: MutableState<Boolean>,
    vm: LiveViewModel,
    menu: MutableState<Boolean>,
    items: LiveAppMenuItems,
    onNotification: () -> Unit,
    onSwitchRole: () -> Unit,
    scanMode: Boolean,
    onSwitchCamera: () -> Unit
) {
    // Lays out from left to right: the menu button, then a header that takes the remaining width
    // via weight, then optional icons.
    LiveAppMenuButton(vm, settings, vehicles).Content()
    Box(Modifier.weight(1f)) { LiveAppHeader(onAdminTap, account, settings, vehicles).Content() }
    // The camera switch appears only while scanning.
    if (scanMode) IconButton(onSwitchCamera) { Icon(Icons.Rounded.Cameraswitch, tr("Switch camera", "สลับกล้อง")) }
    IconButton(onNotification, Modifier.testTag("openAlerts")) { Icon(Icons.Rounded.Notifications, tr("Alerts", "แจ้งเตือน")) }
    Box {
        IconButton({ menu.value = true }, Modifier.testTag("moreMenu")) { Icon(Icons.Rounded.MoreVert, tr("Menu", "เมนู")) }
        // The DropdownMenu opens and closes through the shared menu state, which the switch-role
        // action also resets.
        DropdownMenu(menu.value, { menu.value = false }) {
            with(items) { Content() }
            // The role switch is appended after the shared menu items, and only for ADMIN.
            if (account.role == "ADMIN") DropdownMenuItem(
                text = { Text(tr("Switch role", "สลับบทบาท")) },
                onClick = onSwitchRole,
                modifier = Modifier.testTag("switchRole")
            )
        }
    }
}

/** The top bar's row: full width, below the status bar, on white, with [inset] × 4 dp at the sides. */
private fun Modifier.topBarRow(inset: Int) =
    fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = (inset * 4).dp)

/** Every vehicle of the mapping with its installed batteries. */
@Composable
private fun VehicleListPage(vm: LiveViewModel) {
    // With no vehicles, only the empty-state panel is drawn, because items then has a count of 0.
    // Item keys join name and shop, so vehicles with the same name in different shops get
    // different keys.
    val vehicles = vm.mapping.vehicles
    LazyColumn(
        Modifier.testTag("vehicleListPage"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (vehicles.isEmpty()) item { StatePanel(tr("No vehicles", "ไม่มีรถ"), tr("No vehicle is mapped to your account.", "ยังไม่มีรถในสิทธิ์ของคุณ")) }
        items(
            vehicles.size,
            VehicleItemKey({ it.name + "@" + it.shop }, vehicles),
            VehicleItemContentType(VehicleItemNoContentType, vehicles)
        ) { VehicleItemContent(vehicles, vm)(this, it) }
    }
}
