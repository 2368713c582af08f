/*
 * Holds the battery list, loading flag, demo flag and optional error message for the UI.
 */
package com.welnelor.batterymonitoring.ui

import com.welnelor.batterymonitoring.model.Battery

/**
 * The defaults give the starting state: no batteries, not loading, demo mode on, no error.
 */
data class BatteryUiState(
  val batteries: List<Battery> = emptyList(),
  val isLoading: Boolean = false,
  val isDemo: Boolean = true,
  val error: String? = null,
)
