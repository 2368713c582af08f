/*
 * Keeps the battery list screen's state in a StateFlow that starts with demo data and can be
 * swapped for demo or API-loaded data. API failures keep the current list and set a bilingual
 * error.
 */
package com.welnelor.batterymonitoring.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welnelor.batterymonitoring.data.BatteryRepository
import com.welnelor.batterymonitoring.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private val repository = BatteryRepository()
    /**
     * Filled synchronously with demo batteries, so collectors get a list before any refresh runs.
     */
    private val _state = MutableStateFlow(BatteryUiState(repository.demoData()))
    val state: StateFlow<BatteryUiState> = _state.asStateFlow()

    fun useDemoData() {
        _state.value = BatteryUiState(batteries = repository.demoData(), isDemo = true)
    }

    fun refreshFromApi() {
        viewModelScope.launch {
            // Marks loading and clears the previous error before the suspending call.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { repository.loadFromApi() }
                .onSuccess { _state.value = BatteryUiState(batteries = it, isDemo = false) }
                .onFailure {
                    // copy keeps the previously shown batteries, and only ends loading and
                    // attaches the failure message.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = tr(
                            "Could not connect to the API: ${it.message}",
                            "เชื่อมต่อ API ไม่สำเร็จ: ${it.message}"
                        )
                    )
                }
        }
    }
}
