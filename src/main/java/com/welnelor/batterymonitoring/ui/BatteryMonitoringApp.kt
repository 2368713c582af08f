/*
 * Hosts the app's navigation graph, which starts at login, moves to the dashboard, and branches to
 * the battery list and per-battery detail routes. The view-model state is collected once here and
 * passed into each screen. The dashboard's refresh and demo actions call the view model directly.
 */
package com.welnelor.batterymonitoring.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welnelor.batterymonitoring.ui.screens.BatteryDetailScreen
import com.welnelor.batterymonitoring.ui.screens.BatteryListScreen
import com.welnelor.batterymonitoring.ui.screens.DashboardScreen
import com.welnelor.batterymonitoring.ui.screens.LoginScreen

@Composable
fun BatteryMonitoringApp(model: AppViewModel = viewModel()) {
    val navController = rememberNavController()
    // Collected outside NavHost, so every destination reads the same snapshot and recomposes
    // whenever the view model emits a new one.
    val state = model.state.collectAsStateWithLifecycle().value

    NavHost(navController, "login") {
        composable("login") {
            LoginScreen {
                // Popping login inclusively removes it from the back stack, so Back from the
                // dashboard does not return to the login screen.
                navController.navigate("dashboard") { popUpTo("login") { inclusive = true } }
            }
        }
        composable("dashboard") {
            DashboardScreen(
                state = state,
                onOpenList = { navController.navigate("batteries") },
                onOpenBattery = { navController.navigate(Routes.detail(it)) },
                onRefreshApi = model::refreshFromApi,
                onUseDemo = model::useDemoData,
            )
        }
        composable("batteries") {
            BatteryListScreen(
                state.batteries,
                onBack = { navController.popBackStack() },
                onOpenBattery = { navController.navigate(Routes.detail(it)) },
            )
        }
        composable(
            "battery/{batteryNo}",
            arguments = listOf(navArgument("batteryNo") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("batteryNo").orEmpty()
            // If no battery in the current state has this number, the detail screen receives null.
            BatteryDetailScreen(state.batteries.firstOrNull { it.batteryNo == id }) {
                navController.popBackStack()
            }
        }
    }
}
