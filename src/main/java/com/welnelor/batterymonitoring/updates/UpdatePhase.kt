package com.welnelor.batterymonitoring.updates

/** User-visible update lifecycle. READY means a verified APK is already in cache. */
enum class UpdatePhase { IDLE, DOWNLOADING, VERIFYING, READY, PERMISSION, INSTALLER, RETRY, ERROR }
