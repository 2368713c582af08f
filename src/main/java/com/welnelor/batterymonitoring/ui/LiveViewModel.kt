package com.welnelor.batterymonitoring.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class LiveViewModel : ViewModel() {
    fun refresh(automatic: Boolean) {
        viewModelScope.launch {
            if (!automatic) message = ""
            // The mutex keeps refreshes from overlapping, and a pending exchange is resolved only
            // after fresh data arrives.
            try { mutex.withLock { refreshData(); if (pendingExchange != null) resolvePending() }; message = "" } catch (e: Exception) { failedRead(e) } finally { refreshing = false }
        }
    }
}
